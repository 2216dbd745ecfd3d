/*
 * Extends one profile row on the server, then reloads all admin screen state through refreshAll
 * and reports the outcome in message. busy is set for the whole call and cleared in finally, so it
 * drops even when the request or the reload throws.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class VpnAdminProfileExtendAction(
    private val api: NativeVpnApi,
    private val token: String,
    private val row: JSONObject,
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
            // The profile id comes from the row's "id" via optInt, so a row without it sends 0;
            // the 30 and 100 match the success text.
            api.extendVpnProfile(token, row.optInt("id"), 30, 100)
            // Runs only after the extend call returned normally; if this reload throws, message
            // shows the error even though the extension request already went through.
            refreshAll(
                api, token, clientQuery, user, profileQuery,
                serverNodes, clients, profiles, selectedClientId, selectedProfileId,
                configName, serverNodeId, country, mode, securityMode,
                status, trafficLimit, trafficUsed, speedMbps, quotaMode,
                expiresAt, notes
            )
            message.value = "Добавлено 30 дней и 100 GB."
        } catch (e: Exception) {
            message.value = e.message ?: "Ошибка продления"
        } finally {
            busy.value = false
        }
    }
}
