/*
 * Deletes a batch of VPN profiles as a suspend action that runs with a coroutine scope, then
 * resets the selection and profile editor state and reloads the admin lists. The Compose state
 * objects it receives are shared with the screen. busy spans the whole run, message receives the
 * outcome, and the other states are passed on to fillProfile and refreshAll. All deletions run
 * before any state is cleared.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The id list is fixed at construction, so invoking the same instance twice requests deletion of
 * the same ids again.
 */
internal class VpnAdminBulkDeleteAction(
    private val ids: List<Int>,
    private val busy: MutableState<Boolean>,
    private val api: NativeVpnApi,
    private val token: String,
    private val selectedProfileIds: MutableState<Set<Int>>,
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
    private val clientQuery: MutableState<String>,
    private val user: MutableState<JSONObject?>,
    private val profileQuery: MutableState<String>,
    private val serverNodes: MutableState<List<JSONObject>>,
    private val clients: MutableState<List<JSONObject>>,
    private val profiles: MutableState<List<JSONObject>>,
    private val message: MutableState<String>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            // Deletes one id at a time, in list order. The first exception ends the loop, so later
            // ids are never sent, while earlier deletions stay done. An empty list sends nothing
            // but still clears the selection, refreshes and reports success.
            ids.forEach { api.deleteVpnProfile(token, it) }
            selectedProfileIds.value = emptySet()
            fillProfile(selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, quotaMode, expiresAt, notes, selectedClientId, null)
            // The client query argument is left at its default value
            refreshAll(api, token, clientQuery, user, profileQuery, serverNodes, clients, profiles, selectedClientId, selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, quotaMode, expiresAt, notes)
            message.value = "Выбранные VPN удалены."
        } catch (error: Exception) {
            // Uses a fixed text when the exception has no message. On this path the selection and
            // editor keep their values.
            message.value = error.message ?: "Ошибка удаления"
        } finally {
            busy.value = false
        }
    }
}
