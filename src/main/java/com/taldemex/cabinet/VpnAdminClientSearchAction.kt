/*
 * Runs a client search for the VPN admin screen as a suspend block that is given a coroutine
 * scope. It marks the screen busy, then passes the api, the token, every list and form state and
 * the current query to refreshAll. Finally it writes a result or error text into message.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Holds the MutableState objects themselves, not their values, so refreshAll works on the same
 * state the screen reads.
 */
internal class VpnAdminClientSearchAction(
    private val busy: MutableState<Boolean>,
    private val clientQuery: MutableState<String>,
    private val api: NativeVpnApi,
    private val token: String,
    private val user: MutableState<JSONObject?>,
    private val profileQuery: MutableState<String>,
    private val serverNodes: MutableState<List<JSONObject>>,
    private val clients: MutableState<List<JSONObject>>,
    private val profiles: MutableState<List<JSONObject>>,
    private val selectedClientId: MutableIntState,
    private val selectedProfileId: MutableIntState,
    private val configName: MutableState<String>,
    private val serverNodeId: MutableState<String>,
    private val country: MutableState<String>,
    private val mode: MutableState<String>,
    private val securityMode: MutableState<String>,
    private val status: MutableState<String>,
    private val trafficLimit: MutableState<String>,
    private val trafficUsed: MutableState<String>,
    private val speedMbps: MutableState<String>,
    private val quotaMode: MutableState<String>,
    private val expiresAt: MutableState<String>,
    private val notes: MutableState<String>,
    private val message: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Set before the call and cleared in finally, so busy returns to false after success, an
        // error or cancellation.
        busy.value = true
        try {
            // The query is clientQuery's value at this moment; the state itself is passed as well.
            refreshAll(
                api = api,
                token = token,
                clientQuery = clientQuery,
                user = user,
                profileQuery = profileQuery,
                serverNodes = serverNodes,
                clients = clients,
                profiles = profiles,
                selectedClientId = selectedClientId,
                selectedProfileId = selectedProfileId,
                configName = configName,
                serverNodeId = serverNodeId,
                country = country,
                mode = mode,
                securityMode = securityMode,
                status = status,
                trafficLimit = trafficLimit,
                trafficUsed = trafficUsed,
                speedMbps = speedMbps,
                quotaMode = quotaMode,
                expiresAt = expiresAt,
                notes = notes,
                query = clientQuery.value
            )
            message.value = "Поиск выполнен."
        } catch (error: Exception) {
            // Any Exception is caught and shown; a null message falls back to the generic search
            // error text.
            message.value = error.message ?: "Ошибка поиска"
        } finally {
            busy.value = false
        }
    }
}
