/*
 * Deletes a single client by id, then reloads all lists through refreshAll, passing an empty
 * string as its final argument. The client selection is zeroed and null is passed to fillProfile
 * only when the deleted client was the selected one. busy stays true for the whole call and is
 * reset in finally. message ends up holding either the success text or the error text.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class VpnAdminClientDeleteAction(
    private val api: NativeVpnApi,
    private val token: String,
    private val id: Int,
    private val busy: MutableState<Boolean>,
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
            // If this throws, none of the steps below run: the selection and the lists keep their
            // values and the catch reports the error.
            api.deleteClient(token, id)
            // Clear the editor when the deleted client was the selected one
            if (selectedClientId.intValue == id) {
                // Zero is written before fillProfile runs, and fillProfile also receives this
                // state, so any read of it there gets 0.
                selectedClientId.intValue = 0
                fillProfile(selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, quotaMode, expiresAt, notes, selectedClientId, null)
            }
            // Runs whether or not the deleted client was selected, so the lists are reloaded after
            // every successful deletion.
            refreshAll(api, token, clientQuery, user, profileQuery, serverNodes, clients, profiles, selectedClientId, selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, quotaMode, expiresAt, notes, "")
            message.value = "Клиент удалён."
        } catch (error: Exception) {
            // Uses a fixed text when the exception carries no message.
            message.value = error.message ?: "Ошибка удаления клиента"
        } finally {
            busy.value = false
        }
    }
}
