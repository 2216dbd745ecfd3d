/*
 * Creates a client through api.createClient from the typed query as a suspend action over shared
 * Compose state, then reloads everything and selects the new client. The query is trimmed and
 * checked first. Only after that is busy raised, the create call made with a segment derived from
 * the current user, and refreshAll given every state holder. The busy flag is cleared in finally
 * whatever the outcome, and message reports either success or the failure text.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class VpnAdminClientCreateAction(
    private val api: NativeVpnApi,
    private val token: String,
    private val clientQuery: MutableState<String>,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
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
    private val notes: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val value = clientQuery.value.trim()
        // Queries shorter than two characters after trimming are rejected before busy is set, so
        // this path needs no cleanup; for example " a " trims to "a", which has length 1.
        if (value.length < 2) {
            message.value = "Введите имя, телефон или client_code."
            return
        }
        busy.value = true
        try {
            val payload = api.createClient(token, value, segmentForCreate(user.value))
            // The server may wrap the created client in a "client" field
            val client = payload.optJSONObject("client") ?: payload
            refreshAll(
                api, token, clientQuery, user, profileQuery, serverNodes, clients, profiles,
                selectedClientId, selectedProfileId, configName, serverNodeId, country, mode, securityMode,
                status, trafficLimit, trafficUsed, speedMbps, quotaMode, expiresAt, notes, ""
            )
            // This is set after refreshAll so the new client's id overrides whatever selection the
            // reload leaves; optInt yields 0 when the response has no id.
            selectedClientId.intValue = client.optInt("id")
            message.value = "Клиент создан и выбран."
        } catch (error: Exception) {
            // The create call, the reload and the selection share this one catch, so a failure in
            // refreshAll after a successful create also lands here.
            message.value = error.message ?: "Ошибка создания клиента"
        } finally {
            busy.value = false
        }
    }
}
