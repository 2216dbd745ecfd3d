package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Deletes a post, then reloads all workbench data.
internal class BgwPostDeleteAction(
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
    // Runs as a suspend lambda on the given scope; the scope itself is unused, so cancellation
    // follows the caller's coroutine.
    override suspend fun invoke(scope: CoroutineScope) {
        // Set before any network call so the UI can block a second delete of the same id while
        // this one runs.
        busy.value = true
        try {
            // If the delete throws, refreshAll is skipped and the lists keep their old contents,
            // so the deleted post may still show.
            api.deletePost(token, id)
            // A failure here lands in the same catch, so a post that was deleted can still show an
            // error message.
            refreshAll(api, token, user, postStatus, postQuery, clientQuery, posts, chat, clients, categories, selectedClientId, editDisplayName, editCompanyName, editStatusLabel, editTrust, editPostLimit, editTextLimit, editVerified, editModerator, editLinks, editBanUntil, editMuteUntil)
            message.value = "Пост удален."
        } catch (e: Exception) {
            // Exceptions without a message fall back to a fixed text, so the message is never left
            // null.
            message.value = e.message ?: "Ошибка удаления поста"
        } finally {
            // Cleared on success and failure alike; without finally a thrown error would leave the
            // workbench stuck busy.
            busy.value = false
        }
    }
}
