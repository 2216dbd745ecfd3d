/*
 * Reloads all cabinet admin state as a suspend action: it raises busy, hands every state holder to
 * refreshAll, then reports the outcome in message. Arguments are passed by name, so each state
 * holder binds to the matching parameter regardless of order, even though most of them share the
 * type MutableState<String>. The busy flag is cleared in finally, so it drops on success and on
 * any caught failure alike.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class VpnAdminRefreshAction(
    private val busy: MutableState<Boolean>,
    private val api: NativeVpnApi,
    private val token: String,
    private val clientQuery: MutableState<String>,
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
    private val message: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Raised before the reload so readers of this state see work in progress; if refreshAll
        // throws, finally still clears it.
        busy.value = true
        try {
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
            )
            // This runs only when refreshAll returns without throwing; on failure it is skipped
            // and the catch writes the exception text instead, or a fixed fallback when that text
            // is null.
            message.value = "Обновлено."
        } catch (exc: Exception) {
            message.value = exc.message ?: "Ошибка обновления"
        } finally {
            busy.value = false
        }
    }
}
