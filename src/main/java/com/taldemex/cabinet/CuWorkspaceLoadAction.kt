/*
 * Loads one client's workspace by id as a suspend action, with busy set during the call and the
 * outcome reported in message.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class CuWorkspaceLoadAction(
  private val api: CuApi,
  private val token: String,
  private val id: Int,
  private val busy: MutableState<Boolean>,
  private val workspace: MutableState<JSONObject?>,
  private val message: MutableState<String>,
) {
  suspend operator fun invoke() {
    busy.value = true
    try {
      // The workspace is replaced only when the call returns; after an exception it keeps its
      // earlier value.
      workspace.value = api.clientWorkspace(token, id)
      message.value = "Детали клиента загружены."
    } catch (error: Exception) {
      message.value = error.message ?: "Ошибка деталей"
    } finally {
      busy.value = false
    }
  }
}
