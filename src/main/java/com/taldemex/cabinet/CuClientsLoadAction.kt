/*
 * Fetches clients as a suspend action, reading the query and both filter states when invoked
 * rather than when constructed, so one instance picks up whatever the user has entered since.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Reloads the client list using the current query and filters.
internal class CuClientsLoadAction(
    private val api: CuApi,
    private val token: String,
    private val busy: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val baseFilter: MutableState<String>,
    private val statusFilter: MutableState<String>,
    private val clients: MutableState<List<JSONObject>>,
    private val message: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            // The list is replaced only when the request succeeds, so on failure the old clients
            // stay shown.
            clients.value = api.clients(token, query.value, baseFilter.value, statusFilter.value)
            message.value = "Клиенты обновлены."
        } catch (e: Exception) {
            message.value = e.message ?: "Ошибка клиентов"
        } finally {
            busy.value = false
        }
    }
}
