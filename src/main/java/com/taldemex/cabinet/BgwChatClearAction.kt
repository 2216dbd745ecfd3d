/*
 * Asks the server to hide the chat, then calls refreshAll with all shared screen state and reports
 * the hidden count from the clear response. Every state the refresh needs arrives through the
 * constructor. busy stays set until finally runs.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Clears the chat, reloads everything and reports how many messages were hidden. */
internal class BgwChatClearAction(private val api: BgwApi, private val token: String, private val busy: MutableState<Boolean>, private val user: MutableState<JSONObject>, private val postStatus: MutableState<String>, private val postQuery: MutableState<String>, private val clientQuery: MutableState<String>, private val posts: MutableState<List<JSONObject>>, private val chat: MutableState<List<JSONObject>>, private val clients: MutableState<List<JSONObject>>, private val categories: MutableState<List<JSONObject>>, private val selectedClientId: MutableIntState, private val editDisplayName: MutableState<String>, private val editCompanyName: MutableState<String>, private val editStatusLabel: MutableState<String>, private val editTrust: MutableState<String>, private val editPostLimit: MutableState<String>, private val editTextLimit: MutableState<String>, private val editVerified: MutableState<Boolean>, private val editModerator: MutableState<Boolean>, private val editLinks: MutableState<Boolean>, private val editBanUntil: MutableState<String>, private val editMuteUntil: MutableState<String>, private val message: MutableState<String>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            // The count comes from this response, not from the chat list that refreshAll writes
            // afterwards.
            val result = api.clearChat(token)
            refreshAll(api, token, user, postStatus, postQuery, clientQuery, posts, chat, clients, categories, selectedClientId, editDisplayName, editCompanyName, editStatusLabel, editTrust, editPostLimit, editTextLimit, editVerified, editModerator, editLinks, editBanUntil, editMuteUntil)
            // A missing "hidden" field is reported as 0. This line runs only after refreshAll
            // returns, so a refresh failure shows its error even though the chat was already
            // cleared.
            message.value = "Скрыто сообщений: ${result.optInt("hidden", 0)}."
        } catch (e: Exception) {
            message.value = e.message ?: "Ошибка очистки чата"
        } finally {
            busy.value = false
        }
    }
}
