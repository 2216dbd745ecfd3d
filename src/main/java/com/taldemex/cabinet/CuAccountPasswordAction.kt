/*
 * Changes the target account's password as a suspend action over shared Compose state, keeping
 * busy true for the whole call and lowering it in the finally block whatever happens.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Sets a new password for the target account, clears the input and reloads the account list.
internal class CuAccountPasswordAction(
    private val api: CuApi,
    private val token: String,
    private val target: String,
    private val password: String,
    private val busy: MutableState<Boolean>,
    private val accountPassword: MutableState<String>,
    private val accounts: MutableState<List<JSONObject>>,
    private val message: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            api.setAccountPassword(token, target, password)
            // Cleared only after the API call returns, so a failed change keeps the typed
            // password.
            accountPassword.value = ""
            accounts.value = api.accounts(token)
            message.value = "Пароль аккаунта изменен."
        } catch (e: Exception) {
            // Errors from either the password change or the list reload end up here.
            message.value = e.message ?: "Ошибка аккаунта"
        } finally {
            busy.value = false
        }
    }
}
