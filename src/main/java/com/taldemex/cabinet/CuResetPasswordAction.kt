/*
 * Resets one client's password through the API as a suspend action, with busy set during the call
 * and the outcome reported in message.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

class CuResetPasswordAction(
  private val api: CuApi,
  private val token: String,
  private val id: Int,
  private val busy: MutableState<Boolean>,
  private val newPassword: MutableState<String>,
  private val message: MutableState<String>,
) {
  suspend operator fun invoke() {
    busy.value = true
    try {
      // A blank input falls back to the default client password.
      api.resetPassword(token, id, newPassword.value.ifBlank { "<DEFAULT_PASSWORD>" })
      // The input is cleared only after resetPassword returns, so on failure the typed password
      // stays in place for another try.
      newPassword.value = ""
      message.value = "Пароль клиента изменен."
    } catch (error: Exception) {
      message.value = error.message ?: "Ошибка пароля"
    } finally {
      busy.value = false
    }
  }
}
