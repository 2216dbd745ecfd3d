package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Deletes a chat message, then reloads all workbench data.
internal class BgwChatMessageDeleteAction(
    private val api: BgwApi,
    private val token: String,
    private val id: Int,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val user: androidx.compose.runtime.MutableState<JSONObject>,
    private val postStatus: androidx.compose.runtime.MutableState<String>,
    private val postQuery: androidx.compose.runtime.MutableState<String>,
    private val clientQuery: androidx.compose.runtime.MutableState<String>,
    private val posts: androidx.compose.runtime.MutableState<List<JSONObject>>,
    private val chat: androidx.compose.runtime.MutableState<List<JSONObject>>,
    private val clients: androidx.compose.runtime.MutableState<List<JSONObject>>,
    private val categories: androidx.compose.runtime.MutableState<List<JSONObject>>,
    private val selectedClientId: androidx.compose.runtime.MutableIntState,
    private val editDisplayName: androidx.compose.runtime.MutableState<String>,
    private val editCompanyName: androidx.compose.runtime.MutableState<String>,
    private val editStatusLabel: androidx.compose.runtime.MutableState<String>,
    private val editTrust: androidx.compose.runtime.MutableState<String>,
    private val editPostLimit: androidx.compose.runtime.MutableState<String>,
    private val editTextLimit: androidx.compose.runtime.MutableState<String>,
    private val editVerified: androidx.compose.runtime.MutableState<Boolean>,
    private val editModerator: androidx.compose.runtime.MutableState<Boolean>,
    private val editLinks: androidx.compose.runtime.MutableState<Boolean>,
    private val editBanUntil: androidx.compose.runtime.MutableState<String>,
    private val editMuteUntil: androidx.compose.runtime.MutableState<String>,
    private val message: androidx.compose.runtime.MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    // Same flow as the post delete, with the chat endpoint; the scope argument is not used.
    override suspend fun invoke(scope: CoroutineScope) {
        // Raised first so repeated taps during the request can be gated on busy.
        busy.value = true
        try {
            // A throw here skips the refresh, leaving the current chat list unchanged on screen.
            api.deleteChat(token, id)
            // Reloads every list and edit field, not just chat, so unsaved client edits may be
            // overwritten after a delete.
            refreshAll(api, token, user, postStatus, postQuery, clientQuery, posts, chat, clients, categories, selectedClientId, editDisplayName, editCompanyName, editStatusLabel, editTrust, editPostLimit, editTextLimit, editVerified, editModerator, editLinks, editBanUntil, editMuteUntil)
            message.value = "Сообщение удалено."
        } catch (e: Exception) {
            // A null exception message falls back to a fixed text.
            message.value = e.message ?: "Ошибка удаления сообщения"
        } finally {
            // Always reset, even when the delete or refresh throws.
            busy.value = false
        }
    }
}
