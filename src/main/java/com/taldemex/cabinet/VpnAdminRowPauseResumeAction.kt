/*
 * Implemented as a suspend function value that takes a CoroutineScope. It holds the row JSON and
 * every workbench Compose state that refreshAll repopulates. Control sets busy, resumes or pauses
 * the profile by the row's id, hands all state holders to refreshAll, and then writes a result
 * message. Busy is cleared whatever happens.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Pauses or resumes the VPN profile of the given row, then reloads all workbench data.
internal class VpnAdminRowPauseResumeAction(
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
    private val message: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Set before any network call and reset only in finally, so the flag clears even when the
        // API call or the refresh throws.
        busy.value = true
        try {
            // A row whose vpnState is "paused" is resumed; any other state, including an empty or
            // unknown one, is paused. optInt yields 0 if the row has no id.
            if (vpnState(row) == "paused") {
                api.resumeVpnProfile(token, row.optInt("id"))
            } else {
                api.pauseVpnProfile(token, row.optInt("id"))
            }
            // Runs only after pause or resume returns. If it throws, the catch replaces the
            // message even though the state change already went through.
            refreshAll(
                api,
                token,
                clientQuery,
                user,
                profileQuery,
                serverNodes,
                clients,
                profiles,
                selectedClientId,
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
            )
            // Tests the captured row, which refreshAll is not given, so the text matches the
            // branch above: a paused row gets the resumed message.
            message.value = if (vpnState(row) == "paused") "VPN возобновлён." else "VPN на паузе."
        } catch (e: Exception) {
            // Falls back to a fixed text when the exception has no message.
            message.value = e.message ?: "Ошибка статуса"
        } finally {
            busy.value = false
        }
    }
}
