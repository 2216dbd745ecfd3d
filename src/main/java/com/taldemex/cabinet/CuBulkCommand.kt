/*
 * Applies one bulk command to every client id through CuApi and counts successes and failures
 * instead of stopping at the first failure. Coroutine cancellation is rethrown and ends the run.
 * Afterwards shared states are reloaded through refreshAll and a summary message is set, while
 * busy stays true throughout and is cleared in finally.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

suspend fun cuBulkCommand(
    ids: List<Int>,
    command: String,
    busy: MutableState<Boolean>,
    api: CuApi,
    token: String,
    bulkStatus: MutableState<String>,
    bulkSegment: MutableState<String>,
    bulkBase: MutableState<String>,
    bulkPassword: MutableState<String>,
    user: MutableState<JSONObject?>,
    query: MutableState<String>,
    baseFilter: MutableState<String>,
    statusFilter: MutableState<String>,
    accounts: MutableState<List<JSONObject>>,
    clients: MutableState<List<JSONObject>>,
    selectedId: MutableIntState,
    workspace: MutableState<JSONObject?>,
    fullName: MutableState<String>,
    displayName: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    segment: MutableState<String>,
    status: MutableState<String>,
    registrationSource: MutableState<String>,
    tier: MutableState<String>,
    verified: MutableState<Boolean>,
    moderator: MutableState<Boolean>,
    linksAllowed: MutableState<Boolean>,
    trust: MutableState<String>,
    postLimit: MutableState<String>,
    textLimit: MutableState<String>,
    notes: MutableState<String>,
    newPassword: MutableState<String>,
    selectedIds: MutableState<Set<Int>>,
    message: MutableState<String>,
) {
    busy.value = true
    var ok = 0
    var err = 0
    try {
        // Ids are handled one at a time; an empty list makes no client calls but still refreshes
        // and reports ok 0.
        ids.forEach { id ->
            try {
                // Status, segment, base and password read their bulk state on each pass. A command
                // matching no branch makes no call and still counts as ok.
                when (command) {
                    "clear_sanctions" -> api.patchClient(token, id, JSONObject().put("ad_muted_until", JSONObject.NULL).put("ad_banned_until", JSONObject.NULL))
                    "mute_1" -> api.patchClient(token, id, JSONObject().put("ad_muted_until", cuIsoInDays(1)))
                    "ban_7" -> api.patchClient(token, id, JSONObject().put("ad_banned_until", cuIsoInDays(7)))
                    "moderator_on" -> api.patchClient(token, id, JSONObject().put("is_ad_moderator", true))
                    "moderator_off" -> api.patchClient(token, id, JSONObject().put("is_ad_moderator", false))
                    "links_on" -> api.patchClient(token, id, JSONObject().put("ad_links_allowed", true))
                    "links_off" -> api.patchClient(token, id, JSONObject().put("ad_links_allowed", false))
                    "status" -> api.patchClient(token, id, JSONObject().put("status", bulkStatus.value))
                    "segment" -> api.patchClient(token, id, JSONObject().put("segment_code", bulkSegment.value))
                    "base" -> api.patchClient(token, id, JSONObject().put("registration_source", bulkBase.value))
                    "verified_on" -> api.patchClient(token, id, JSONObject().put("is_verified", true))
                    "verified_off" -> api.patchClient(token, id, JSONObject().put("is_verified", false))
                    "password" -> api.resetPassword(token, id, bulkPassword.value.ifBlank { "<default-password>" })
                    "delete" -> api.deleteClient(token, id)
                }
                ok += 1
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                err += 1
            }
        }
        // Runs once after all ids, whether or not any failed; if it throws, the message is not
        // written but busy is still cleared.
        refreshAll(api, token, user, query, baseFilter, statusFilter, accounts, clients, selectedId, workspace, fullName, displayName, phone, email, segment, status, registrationSource, tier, verified, moderator, linksAllowed, trust, postLimit, textLimit, notes, newPassword)
        // Clears the selection only after delete, including ids whose delete failed.
        if (command == "delete") selectedIds.value = emptySet()
        // For example, five ids with one failed call report ok 4 and 1 error.
        message.value = "Массовая команда: ok $ok, ошибок $err."
    } finally {
        busy.value = false
    }
}
