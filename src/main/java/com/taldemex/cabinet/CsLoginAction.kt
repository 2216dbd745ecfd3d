package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Logs in with the entered code and passes a non-blank access token to onToken.
 */
internal class CsLoginAction(
    private val api: CsApi,
    private val onToken: (String) -> Unit,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val code: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // busy stays true for the whole request and is reset in finally whether login succeeds or
        // throws.
        busy.value = true
        // A progress text replaces any earlier message while the request runs.
        message.value = "Проверяю код..."
        try {
            // code.value is read once as the request starts, so later edits do not affect it.
            val token = api.loginByCode(code.value).csText("access_token")
            // A blank token is turned into an exception so it lands in the same catch and message
            // path as network errors.
            if (token.isBlank()) error("Сервер не вернул токен")
            message.value = "Вход выполнен."
            // onToken runs inside try, so if it throws, its error text replaces the success
            // message.
            onToken(token)
        } catch (error: Exception) {
            // Falls back to a fixed text when the exception carries no message.
            message.value = error.message ?: "Ошибка входа"
        } finally {
            busy.value = false
        }
    }
}
