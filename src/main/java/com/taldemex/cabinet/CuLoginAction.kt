/*
 * Exchanges a login code for an access token and shows progress and outcome in message while busy
 * is set. The token goes to onToken only after it passes the blank check.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CuLoginAction(
    private val api: CuApi,
    private val onToken: (String) -> Unit,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val code: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        message.value = "Проверяю код..."
        try {
            val result = api.loginByCode(code.value)
            val token = result.optString("access_token")
            // A missing or blank token throws through error(), which the catch turns into the
            // shown message, so onToken is not called.
            if (token.isBlank()) error("Сервер не вернул токен")
            message.value = "Вход выполнен."
            onToken(token)
        } catch (error: Exception) {
            message.value = error.message ?: "Ошибка входа"
        } finally {
            busy.value = false
        }
    }
}
