/*
 * Wraps refreshAll in the busy flag and a status message, as a suspend block for
 * CoroutineScope.launch. busy is set before any loading and cleared in finally, so it returns to
 * false whether the refresh succeeds or throws. Unlike the post save actions, it patches nothing
 * first and only passes its states through.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Reloads everything and reports the outcome. */
internal class BgwRefreshAction(private val busy: MutableState<Boolean>, private val api: BgwApi, private val token: String, private val user: MutableState<JSONObject>, private val postStatus: MutableState<String>, private val postQuery: MutableState<String>, private val clientQuery: MutableState<String>, private val posts: MutableState<List<JSONObject>>, private val chat: MutableState<List<JSONObject>>, private val clients: MutableState<List<JSONObject>>, private val categories: MutableState<List<JSONObject>>, private val selectedClientId: MutableIntState, private val editDisplayName: MutableState<String>, private val editCompanyName: MutableState<String>, private val editStatusLabel: MutableState<String>, private val editTrust: MutableState<String>, private val editPostLimit: MutableState<String>, private val editTextLimit: MutableState<String>, private val editVerified: MutableState<Boolean>, private val editModerator: MutableState<Boolean>, private val editLinks: MutableState<Boolean>, private val editBanUntil: MutableState<String>, private val editMuteUntil: MutableState<String>, private val message: MutableState<String>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        // The success text is written only after refreshAll returns. Any exception replaces the
        // message with its own text, or with the fixed fallback when it has none.
        try { refreshAll(api, token, user, postStatus, postQuery, clientQuery, posts, chat, clients, categories, selectedClientId, editDisplayName, editCompanyName, editStatusLabel, editTrust, editPostLimit, editTextLimit, editVerified, editModerator, editLinks, editBanUntil, editMuteUntil); message.value = "Обновлено." }
        catch (e: Exception) { message.value = e.message ?: "Ошибка обновления" }
        finally { busy.value = false }
    }
}
