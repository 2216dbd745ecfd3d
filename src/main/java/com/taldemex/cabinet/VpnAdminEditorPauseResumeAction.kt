/*
 * Toggles one VPN profile between paused and running, then reloads the editor's shared Compose
 * state and reports the outcome. Invoking it sets busy, calls pause or resume for the row's id,
 * passes the editor states to refreshAll, and writes a message.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class VpnAdminEditorPauseResumeAction(
    private val row: JSONObject,
    private val api: NativeVpnApi,
    private val token: String,
    private val busy: MutableState<Boolean>,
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
    private val message: MutableState<String>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            // The direction comes from row as loaded: a "paused" row is resumed, and any other
            // state is paused.
            val paused = vpnState(row) == "paused"
            if (paused) api.resumeVpnProfile(token, row.optInt("id"))
            else api.pauseVpnProfile(token, row.optInt("id"))
            // This runs only after the toggle call returns without throwing. An exception from
            // either step skips the success message.
            refreshAll(
                api, token, clientQuery, user, profileQuery,
                serverNodes, clients, profiles, selectedClientId, selectedProfileId,
                configName, serverNodeId, country, mode, securityMode,
                status, trafficLimit, trafficUsed, speedMbps, quotaMode,
                expiresAt, notes
            )
            // row still holds the state from before the toggle
            message.value = if (vpnState(row) == "paused") "VPN возобновлён." else "VPN на паузе."
        } catch (e: Exception) {
            // Failures from the API or the reload land here, and an exception without a message
            // falls back to the fixed text.
            message.value = e.message ?: "Ошибка статуса"
        } finally {
            // Clearing busy in finally means it never stays true after a failure.
            busy.value = false
        }
    }
}
