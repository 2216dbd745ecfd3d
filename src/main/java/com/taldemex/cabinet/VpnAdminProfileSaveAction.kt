/*
 * Saves the VPN profile form through NativeVpnApi when the action is invoked as a suspend
 * function. It reads the Compose state holders into a payload with vpnPayload, then sends a patch
 * or a create request. Next, refreshAll reloads the shared lists and fillProfile loads the
 * server's returned profile back into the same form fields. The busy and message states report
 * progress and the outcome to the UI.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Creates a VPN profile for the selected client, or updates the selected profile, then reloads the workbench.
internal class VpnAdminProfileSaveAction(
    private val api: NativeVpnApi,
    private val token: String,
    private val clients: MutableState<List<JSONObject>>,
    private val selectedClientId: MutableIntState,
    private val message: MutableState<String>,
    private val tab: MutableState<String>,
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
    private val quotaMode: MutableState<String>,
    private val speedMbps: MutableState<String>,
    private val expiresAt: MutableState<String>,
    private val notes: MutableState<String>,
    private val clientQuery: MutableState<String>,
    private val user: MutableState<JSONObject?>,
    private val profileQuery: MutableState<String>,
    private val serverNodes: MutableState<List<JSONObject>>,
    private val profiles: MutableState<List<JSONObject>>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A blank code means no usable client is chosen, so nothing is sent and the user is sent
        // to the clients tab instead.
        val clientCode = selectedClientCode(clients, selectedClientId)
        if (clientCode.isBlank()) {
            message.value = "Сначала выберите или создайте клиента."
            tab.value = "clients"
            return
        }
        // Busy is raised only after the client check, so the early return can never leave it
        // stuck; the finally block clears it after success or failure.
        busy.value = true
        try {
            // Captured before refreshAll and fillProfile, which receive selectedProfileId and may
            // change it, so the message matches the request actually sent.
            val isEdit = selectedProfileId.intValue > 0
            val payload = vpnPayload(
                clientCode,
                configName.value,
                serverNodeId.value,
                country.value,
                mode.value,
                securityMode.value,
                status.value,
                trafficLimit.value,
                trafficUsed.value,
                quotaMode.value,
                speedMbps.value,
                expiresAt.value,
                notes.value,
            )
            // A positive id such as 12 patches profile 12; zero or a negative id creates a new
            // profile.
            val response = if (selectedProfileId.intValue > 0) {
                api.patchVpnProfile(token, selectedProfileId.intValue, payload)
            } else {
                api.createVpnProfile(token, payload)
            }
            val profile = response.optJSONObject("vpn_profile")
            refreshAll(api, token, clientQuery, user, profileQuery, serverNodes, clients, profiles, selectedClientId, selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, quotaMode, expiresAt, notes)
            // Runs after the refresh so the form ends up showing the saved profile instead of
            // whatever the reload left in the fields.
            fillProfile(selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, quotaMode, expiresAt, notes, selectedClientId, profile)
            message.value = if (isEdit) "VPN сохранён." else "VPN создан."
        } catch (error: Exception) {
            // Errors from payload building, the request or the refresh all land here; a fixed text
            // is used when the exception carries no message.
            message.value = error.message ?: "Ошибка сохранения VPN"
        } finally {
            busy.value = false
        }
    }
}
