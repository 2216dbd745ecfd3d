/*
 * Performs one full reload of the cabinet screen as a suspend action that holds every piece of
 * Compose state that refreshAll needs. Calling it sets busy, runs refreshAll with the API, token
 * and all state holders, then writes either a success line or the error text to message and clears
 * busy.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class CuRefreshAction(
  private val busy: MutableState<Boolean>,
  private val api: CuApi,
  private val token: String,
  private val user: MutableState<JSONObject?>,
  private val query: MutableState<String>,
  private val baseFilter: MutableState<String>,
  private val statusFilter: MutableState<String>,
  private val accounts: MutableState<List<JSONObject>>,
  private val clients: MutableState<List<JSONObject>>,
  private val selectedId: MutableIntState,
  private val workspace: MutableState<JSONObject?>,
  private val fullName: MutableState<String>,
  private val displayName: MutableState<String>,
  private val phone: MutableState<String>,
  private val email: MutableState<String>,
  private val segment: MutableState<String>,
  private val status: MutableState<String>,
  private val registrationSource: MutableState<String>,
  private val tier: MutableState<String>,
  private val verified: MutableState<Boolean>,
  private val moderator: MutableState<Boolean>,
  private val linksAllowed: MutableState<Boolean>,
  private val trust: MutableState<String>,
  private val postLimit: MutableState<String>,
  private val textLimit: MutableState<String>,
  private val notes: MutableState<String>,
  private val newPassword: MutableState<String>,
  private val message: MutableState<String>,
) {
  suspend operator fun invoke() {
    busy.value = true
    try {
      // The state holders themselves are passed, not their values, so refreshAll can both read the
      // filters and assign results into the same state the UI observes; message is not passed and
      // is set only here.
      refreshAll(api, token, user, query, baseFilter, statusFilter, accounts, clients, selectedId, workspace, fullName, displayName, phone, email, segment, status, registrationSource, tier, verified, moderator, linksAllowed, trust, postLimit, textLimit, notes, newPassword)
      message.value = "Обновлено."
    } catch (error: Exception) {
      // Any Exception from refreshAll ends here, and one with a null message gets the fixed
      // fallback text instead.
      message.value = error.message ?: "Ошибка обновления"
    } finally {
      // The finally block runs after success, after a caught exception or after anything else
      // thrown, so busy never stays set.
      busy.value = false
    }
  }
}
