/*
 * Signs in with the value held in code: sends it through the API, passes the returned access_token
 * to onToken and reports the outcome in message.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class IptvAdminLoginAction(
    private val api: NativeIptvApi,
    private val onToken: (String) -> Unit,
    private val code: MutableState<String>,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val data = api.loginByCode(code.value)
            val token = data.optString("access_token")
            // A blank or missing token goes through the catch, so onToken is skipped.
            if (token.isBlank()) throw IllegalStateException("Сервер не вернул токен")
            message.value = "Вход выполнен."
            onToken(token)
        } catch (error: Exception) {
            message.value = error.message ?: "Ошибка входа"
        } finally {
            // Runs after success and failure alike, so busy is always cleared.
            busy.value = false
        }
    }
}
