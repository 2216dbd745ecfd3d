/*
 * Reloads only the client list, filtered by the clientQuery value read when the action runs; a
 * blank query lists without a filter. busy is held during the call, and message receives the
 * success text or the error.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class BgwClientsLoadAction(
    private val api: BgwApi,
    private val token: String,
    private val busy: MutableState<Boolean>,
    private val clientQuery: MutableState<String>,
    private val clients: MutableState<List<JSONObject>>,
    private val message: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            clients.value = api.clients(token, clientQuery.value)
            message.value = "Клиенты обновлены."
        } catch (e: Exception) {
            message.value = e.message ?: "Ошибка клиентов"
        } finally {
            busy.value = false
        }
    }
}
