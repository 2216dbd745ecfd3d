/*
 * Wraps a single account-list reload in a suspend action that marks the shared busy state while
 * the request runs.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Reloads the account list and reports the result in the message state.
internal class CuAccountsLoadAction(
    private val api: CuApi,
    private val token: String,
    private val busy: MutableState<Boolean>,
    private val accounts: MutableState<List<JSONObject>>,
    private val message: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            accounts.value = api.accounts(token)
            message.value = "Аккаунты обновлены."
        } catch (e: Exception) {
            // A failed load leaves the previous list in place, and an exception with no message
            // falls back to a fixed text.
            message.value = e.message ?: "Ошибка аккаунтов"
        } finally {
            busy.value = false
        }
    }
}
