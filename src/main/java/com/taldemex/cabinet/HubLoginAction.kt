/*
 * Performs a code login as a suspend lambda over Compose state. It reads the entered code, shows
 * progress in the message and sets busy around the call. On success it hands the token and user
 * object to onLogin.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class HubLoginAction(
  private val session: HubSession,
  private val onLogin: (String, JSONObject) -> Unit,
  private val busy: MutableState<Boolean>,
  private val message: MutableState<String>,
  private val code: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    busy.value = true
    message.value = "Проверяю код..."
    try {
      val payload = session.loginByCode(code.value)
      val token = payload.optString("access_token")
      // A missing token throws, so the catch shows the error text and onLogin is skipped.
      if (token.isBlank()) error("Сервер не вернул токен")
      val user = payload.optJSONObject("user") ?: JSONObject()
      message.value = "Вход выполнен."
      onLogin(token, user)
    } catch (error: Exception) {
      message.value = error.message ?: "Ошибка входа"
    } finally {
      busy.value = false
    }
  }
}
