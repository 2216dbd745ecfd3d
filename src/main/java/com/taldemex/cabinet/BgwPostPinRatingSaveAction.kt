/*
 * Runs one post edit as a suspend block whose type fits the block parameter of
 * CoroutineScope.launch. It sends the post's new status, pin flag and rating through patchPost,
 * then calls refreshAll with every state it holds. The refresh only starts after the patch has
 * returned, so the reloaded lists include the change. busy covers the whole run, and message ends
 * with either the fixed success text or an error text.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Saves a post's status, pin flag and rating, then reloads the whole workbench.
 */
internal class BgwPostPinRatingSaveAction(
    private val api: BgwApi,
    private val token: String,
    private val row: JSONObject,
    private val status: String?,
    private val pinned: Boolean?,
    private val rating: Double?,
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
    private val message: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // busy goes true before any network call, and the finally below resets it on success and
        // on failure alike.
        busy.value = true
        try {
            // The id comes from row through optInt, which yields 0 when the row has no numeric id.
            // status, pinned and rating are nullable here and are passed on as they are, with
            // rating going to ratingBoost.
            api.patchPost(
                token = token,
                id = row.optInt("id"),
                status = status,
                pinned = pinned,
                ratingBoost = rating,
            )
            // Reached only if patchPost returned without throwing. If the patch succeeds but the
            // refresh throws, the catch shows the refresh error even though the post was already
            // saved.
            refreshAll(
                api = api,
                token = token,
                user = user,
                postStatus = postStatus,
                postQuery = postQuery,
                clientQuery = clientQuery,
                posts = posts,
                chat = chat,
                clients = clients,
                categories = categories,
                selectedClientId = selectedClientId,
                editDisplayName = editDisplayName,
                editCompanyName = editCompanyName,
                editStatusLabel = editStatusLabel,
                editTrust = editTrust,
                editPostLimit = editPostLimit,
                editTextLimit = editTextLimit,
                editVerified = editVerified,
                editModerator = editModerator,
                editLinks = editLinks,
                editBanUntil = editBanUntil,
                editMuteUntil = editMuteUntil,
            )
            message.value = "Пост сохранен."
        } catch (e: Exception) {
            // An exception without a message falls back to the fixed error text.
            message.value = e.message ?: "Ошибка поста"
        } finally {
            busy.value = false
        }
    }
}
