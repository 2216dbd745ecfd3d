/*
 * Exchanges the entered code for a token via BgwApi.loginByCode, which also stores it, then hands
 * the token to onToken. busy spans the attempt, and message shows progress, success or the failure
 * text.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class BgwLoginAction(val api: BgwApi,val onToken: (String) -> Unit,val busy: MutableState<Boolean>,val message: MutableState<String>,val code: MutableState<String>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
              busy.value = true
              message.value = "Проверяю код..."

              try {
                val response = api.loginByCode(
                  code.value)

                val token = response.optString("access_token")
                // loginByCode already throws on a blank token, so this check repeats that guard.
                if (token.isBlank()) error(
                  "Сервер не вернул токен")

                message.value = "Вход выполнен."
                // onToken runs after the success text is set; if it throws, the catch replaces
                // that text with its error.
                onToken(
                  token)
              } catch (loginError: Exception) {
                message.value = loginError.message ?: "Ошибка входа"
              } finally {
                busy.value = false
              }
    }
}
