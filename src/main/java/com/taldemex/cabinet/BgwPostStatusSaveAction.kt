/*
 * Does the same patch-then-refresh run as BgwPostPinRatingSaveAction, but status is non-null here,
 * so every call sends a status while pinned and rating stay optional. The held states go straight
 * through to refreshAll, and busy and message frame the run in the same way.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Saves the edited post and then refreshes all workbench data. */
internal class BgwPostStatusSaveAction(
    private val api: BgwApi,
    private val token: String,
    private val row: JSONObject,
    private val status: String,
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
    private val message: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            // The arguments are positional, so their order must match patchPost's parameters
            // token, id, status, pinned, ratingBoost, as the named call in
            // BgwPostPinRatingSaveAction shows. optInt makes the id 0 when the row lacks one.
            api.patchPost(token, row.optInt("id"), status, pinned, rating)
            // Skipped when the patch throws. A refresh failure after a successful patch still
            // lands in the catch.
            refreshAll(
                api, token, user, postStatus, postQuery, clientQuery, posts, chat, clients, categories, selectedClientId,
                editDisplayName, editCompanyName, editStatusLabel, editTrust, editPostLimit, editTextLimit,
                editVerified, editModerator, editLinks, editBanUntil, editMuteUntil
            )
            message.value = "Пост сохранен."
        } catch (e: Exception) {
            message.value = e.message ?: "Ошибка поста"
        } finally {
            busy.value = false
        }
    }
}
