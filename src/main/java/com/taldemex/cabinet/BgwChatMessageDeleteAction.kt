/*
 * Removes one chat message by id through BgwApi.deleteChat. It then passes refreshAll the API, the
 * token and every shared list, filter and edit state. busy is set first and cleared in finally on
 * every path. message ends with either the success text or the exception's text.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Deletes a chat message, then reloads all workbench data.
internal class BgwChatMessageDeleteAction(
    private val api: BgwApi,
    private val token: String,
    private val id: Int,
    private val busy: MutableState<Boolean>,
    private val user: MutableState<JSONObject>,
    private val postStatus: MutableState<String>,
    private val postQuery: MutableState<String>,
    private val clientQuery: MutableState<String>,
    private val posts: MutableState<List<JSONObject>>,
    private val chat: MutableState<List<JSONObject>>,
    private val clients: MutableState<List<JSONObject>>,
    private val categories: MutableState<List<JSONObject>>,
    private val selectedClientId: MutableIntState,
    private val editDisplayName: MutableState<String>,
    private val editCompanyName: MutableState<String>,
    private val editStatusLabel: MutableState<String>,
    private val editTrust: MutableState<String>,
    private val editPostLimit: MutableState<String>,
    private val editTextLimit: MutableState<String>,
    private val editVerified: MutableState<Boolean>,
    private val editModerator: MutableState<Boolean>,
    private val editLinks: MutableState<Boolean>,
    private val editBanUntil: MutableState<String>,
    private val editMuteUntil: MutableState<String>,
    private val message: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            // If the DELETE fails, refreshAll is skipped and every list stays as it was.
            api.deleteChat(token, id)
            refreshAll(api, token, user, postStatus, postQuery, clientQuery, posts, chat, clients, categories, selectedClientId, editDisplayName, editCompanyName, editStatusLabel, editTrust, editPostLimit, editTextLimit, editVerified, editModerator, editLinks, editBanUntil, editMuteUntil)
            // Set only after refreshAll returns, so a failed refresh shows its error here although
            // the chat message is already deleted.
            message.value = "Сообщение удалено."
        } catch (e: Exception) {
            message.value = e.message ?: "Ошибка удаления сообщения"
        } finally {
            busy.value = false
        }
    }
}
