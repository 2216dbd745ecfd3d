/*
 * Logs in with the entered code. On a non-blank access token it reports success and hands the
 * token to onToken; otherwise the exception's message, or a fallback, goes to message. busy is
 * cleared either way.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class VpnAdminLoginAction(
    private val api: NativeVpnApi,
    private val onToken: (String) -> Unit,
    private val code: MutableState<String>,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val response = api.loginByCode(code.value)
            val token = response.optString("access_token")
            check(token.isNotBlank()) { "Сервер не вернул токен" }
            message.value = "Вход выполнен."
            onToken(token)
        } catch (exc: Exception) {
            message.value = exc.message ?: "Ошибка входа"
        } finally {
            busy.value = false
        }
    }
}
