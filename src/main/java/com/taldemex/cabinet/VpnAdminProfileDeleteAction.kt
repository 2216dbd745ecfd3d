/*
 * Deletes one VPN profile through the API, then updates the shared editor state: resets the form
 * if it showed that profile, drops the id from the multi-selection, calls refreshAll and reports
 * success. Any exception skips the remaining steps and shows its message, and busy is cleared in
 * every case.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * All fields but api, token and id are state owned by the caller and shared with fillProfile and
 * refreshAll.
 */
internal class VpnAdminProfileDeleteAction(
    private val api: NativeVpnApi,
    private val token: String,
    private val id: Int,
    private val busy: MutableState<Boolean>,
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
    private val selectedClientId: MutableIntState,
    private val selectedProfileIds: MutableState<Set<Int>>,
    private val clientQuery: MutableState<String>,
    private val user: MutableState<JSONObject?>,
    private val profileQuery: MutableState<String>,
    private val serverNodes: MutableState<List<JSONObject>>,
    private val clients: MutableState<List<JSONObject>>,
    private val profiles: MutableState<List<JSONObject>>,
    private val message: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            // Runs first, so if the server call throws, no local state is changed and the form and
            // selection stay as they were.
            api.deleteVpnProfile(token, id)
            // Clear the edit form when the deleted profile was the one being edited
            if (selectedProfileId.intValue == id) {
                // Only runs when the form still shows the deleted id; a form showing another
                // profile is left as it is.
                fillProfile(
                    selectedProfileId,
                    configName,
                    serverNodeId,
                    country,
                    mode,
                    securityMode,
                    status,
                    trafficLimit,
                    trafficUsed,
                    speedMbps,
                    quotaMode,
                    expiresAt,
                    notes,
                    selectedClientId,
                    null,
                )
            }
            // Set minus removes the id if present and changes nothing otherwise, e.g. {3, 7} - 7
            // gives {3}; assigning a new set is what notifies observers.
            selectedProfileIds.value = selectedProfileIds.value - id
            // Runs after the local cleanup; if it throws, the profile is already deleted on the
            // server but the error text replaces the success message.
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
            message.value = "VPN удалён."
        } catch (e: Exception) {
            message.value = e.message ?: "Ошибка удаления"
        } finally {
            busy.value = false
        }
    }
}
