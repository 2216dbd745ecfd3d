/*
 * Saves the request editor's status, operator note and reminder settings for one request. The
 * server's saved copy then replaces the matching row in requests. A reminder is scheduled from
 * that copy through csScheduleRequestReminder, and the editor is refilled from it. busy is true
 * for the whole sequence, and message reports success or the failure text.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CsRequestSaveAction(
    private val api: CsApi,
    private val token: String,
    private val id: Int,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val requestStatus: MutableState<String>,
    private val operatorNote: MutableState<String>,
    private val reminderDate: MutableState<String>,
    private val reminderWeekly: MutableState<Boolean>,
    private val requests: MutableState<List<JSONObject>>,
    private val selectedRequestId: MutableIntState,
    private val replyText: MutableState<String>,
    private val selectedClientId: MutableIntState,
    private val message: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            // Sends the four editor values as they are now; replyText is not part of this save.
            val response = api.patchServiceRequest(token, id, requestStatus.value, operatorNote.value, reminderDate.value, reminderWeekly.value)
            // The server may wrap the saved request in a "request" field.
            val saved = response.optJSONObject("request") ?: response
            // Only the row whose optInt("id") equals id is swapped; a list without that id keeps
            // the same content.
            requests.value = requests.value.map { item -> if (item.optInt("id") == id) saved else item }
            // Runs after the list update and before the refill. If scheduling throws, the list is
            // already updated, but the editor is not refilled and the error text replaces the
            // success message.
            csScheduleRequestReminder(context, saved)
            fillRequest(selectedRequestId, requestStatus, operatorNote, replyText, reminderDate, reminderWeekly, selectedClientId, saved)
            message.value = "Заявка сохранена."
        } catch (error: Exception) {
            message.value = error.message ?: "Ошибка сохранения"
        } finally {
            busy.value = false
        }
    }
}
