/*
 * Reloads the VPN profile list for the current query text, then refreshes the server node list,
 * and reports the result through shared Compose state. The busy flag is raised before any request
 * and cleared in finally, so it resets even when a call throws.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class VpnAdminProfileSearchAction(
    private val api: NativeVpnApi,
    private val token: String,
    private val busy: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val profiles: MutableState<List<JSONObject>>,
    private val serverNodes: MutableState<List<JSONObject>>,
    private val message: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            profiles.value = api.vpnProfiles(token, query.value)
            // Keep the current node list if it cannot be refreshed.
            serverNodes.value = try {
                api.serverNodes(token)
            } catch (nodesError: Exception) {
                serverNodes.value
            }
            message.value = "VPN список обновлён."
        } catch (e: Exception) {
            // A failed profile fetch skips the node refresh and leaves both lists unchanged, and a
            // null exception message falls back to a fixed text.
            message.value = e.message ?: "Ошибка VPN списка"
        } finally {
            busy.value = false
        }
    }
}
