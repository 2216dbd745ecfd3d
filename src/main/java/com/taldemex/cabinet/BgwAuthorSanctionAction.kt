/*
 * Applies a timed ban or mute to an author's profile, then calls refreshAll with every list,
 * filter and edit state of the moderation screen, which is why the whole shared state set is
 * passed in. The end date is bgwIsoInDays(days), a UTC instant that many days from now. busy is
 * raised for the whole run and lowered in finally. The outcome goes to message: either the success
 * text or the exception's message.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class BgwAuthorSanctionAction(
    private val kind: String,
    private val api: BgwApi,
    private val token: String,
    private val id: Int,
    private val days: Int,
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

    /**
     * Only the exact kind "ban" chooses a ban; any other string, including a misspelling, is
     * applied and reported as a mute.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            // A ban and a mute differ only in which profile field gets the end date.
            val field = if (kind == "ban") "ad_banned_until" else "ad_muted_until"
            // If this PATCH throws, refreshAll is skipped and nothing else changes. If the PATCH
            // succeeds but refreshAll throws, the sanction stays applied while message shows the
            // refresh error.
            api.patchProfile(token, id, JSONObject().put(field, bgwIsoInDays(days)))
            refreshAll(
                api,
                token,
                user,
                postStatus,
                postQuery,
                clientQuery,
                posts,
                chat,
                clients,
                categories,
                selectedClientId,
                editDisplayName,
                editCompanyName,
                editStatusLabel,
                editTrust,
                editPostLimit,
                editTextLimit,
                editVerified,
                editModerator,
                editLinks,
                editBanUntil,
                editMuteUntil,
            )
            message.value = if (kind == "ban") "Автор заблокирован." else "Автор замьючен."
        } catch (e: Exception) {
            message.value = e.message ?: "Ошибка санкции"
        } finally {
            busy.value = false
        }
    }
}
