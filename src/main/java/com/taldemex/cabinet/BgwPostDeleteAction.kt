/*
 * Deletes the post with the given id on the server, then hands refreshAll the API, the token and
 * every shared list, filter and edit state of the screen. busy is raised first and lowered in
 * finally on every path. message ends with the success text or the exception's message.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Deletes a post, then reloads all workbench data.
internal class BgwPostDeleteAction(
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
            // A failed DELETE throws here, so refreshAll and the success message are skipped.
            api.deletePost(token, id)
            refreshAll(api, token, user, postStatus, postQuery, clientQuery, posts, chat, clients, categories, selectedClientId, editDisplayName, editCompanyName, editStatusLabel, editTrust, editPostLimit, editTextLimit, editVerified, editModerator, editLinks, editBanUntil, editMuteUntil)
            // Assigned only after refreshAll returns; a refresh error after a successful delete
            // ends up in message instead.
            message.value = "Пост удален."
        } catch (e: Exception) {
            message.value = e.message ?: "Ошибка удаления поста"
        } finally {
            busy.value = false
        }
    }
}
