/*
 * Posts the operator's reply, together with the current status, for one service request. It then
 * brings the screen in line with what the server returned. The returned request replaces the
 * matching row in requests and refills the editor states through fillRequest. busy brackets the
 * whole sequence, and message reports the outcome.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CsRequestReplyAction(
    private val api: CsApi,
    private val token: String,
    private val id: Int,
    private val busy: MutableState<Boolean>,
    private val replyText: MutableState<String>,
    private val requestStatus: MutableState<String>,
    private val requests: MutableState<List<JSONObject>>,
    private val selectedRequestId: MutableIntState,
    private val operatorNote: MutableState<String>,
    private val reminderDate: MutableState<String>,
    private val reminderWeekly: MutableState<Boolean>,
    private val selectedClientId: MutableIntState,
    private val message: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            // replyText and requestStatus are read at the moment of the call, so later edits do
            // not affect this send.
            val saved = api.sendServiceRequestMessage(
                token,
                id,
                replyText.value,
                requestStatus.value
            )
            // Uses the nested "request" object when the response has one, otherwise the whole
            // response; for example, {"request":{"id":7}} yields {"id":7}.
            val savedRequest = saved.optJSONObject("request") ?: saved
            // Replace the edited request in the list with the server's version
            requests.value = requests.value.map { item ->
                if (item.optInt("id") == id) savedRequest else item
            }
            // The editor is refilled from the server's copy rather than from the local inputs, so
            // it shows what was stored. Rows whose id does not match keep their objects, and no
            // row is added when none matches.
            fillRequest(
                selectedRequestId,
                requestStatus,
                operatorNote,
                replyText,
                reminderDate,
                reminderWeekly,
                selectedClientId,
                savedRequest
            )
            message.value = "Ответ добавлен."
        } catch (error: Exception) {
            message.value = error.message ?: "Ошибка ответа"
        } finally {
            busy.value = false
        }
    }
}
