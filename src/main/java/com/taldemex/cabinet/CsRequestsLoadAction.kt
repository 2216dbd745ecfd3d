/*
 * Reloads the service request list by handing the query, the status filter, the list and every
 * request editor state to refreshRequests. This class only brackets that call. busy goes true
 * first and returns to false in finally. message gets a fixed success text, or the exception's
 * message when the reload fails.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CsRequestsLoadAction(
    private val busy: MutableState<Boolean>,
    private val api: CsApi,
    private val token: String,
    private val context: Context,
    private val query: MutableState<String>,
    private val statusFilter: MutableState<String>,
    private val requests: MutableState<List<JSONObject>>,
    private val selectedRequestId: MutableIntState,
    private val requestStatus: MutableState<String>,
    private val operatorNote: MutableState<String>,
    private val replyText: MutableState<String>,
    private val reminderDate: MutableState<String>,
    private val reminderWeekly: MutableState<Boolean>,
    private val selectedClientId: MutableIntState,
    private val message: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {

    // Reloads the request list while the busy flag is up and reports the outcome.
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            // Named arguments keep all thirteen values in their slots. Several of them share the
            // type MutableState<String>, so a positional swap would still compile and quietly mix
            // up fields.
            refreshRequests(
                api = api,
                token = token,
                context = context,
                query = query,
                statusFilter = statusFilter,
                requests = requests,
                selectedRequestId = selectedRequestId,
                requestStatus = requestStatus,
                operatorNote = operatorNote,
                replyText = replyText,
                reminderDate = reminderDate,
                reminderWeekly = reminderWeekly,
                selectedClientId = selectedClientId,
            )
            // Set only when refreshRequests returned without throwing.
            message.value = "Заявки обновлены."
        } catch (error: Exception) {
            // An exception with a null message falls back to the fixed error text.
            message.value = error.message ?: "Ошибка заявок"
        } finally {
            busy.value = false
        }
    }
}
