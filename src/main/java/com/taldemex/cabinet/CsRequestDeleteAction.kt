/*
 * Deletes one service request on the server and then brings the screen state back in line. The
 * busy flag is raised for the whole sequence. The request editor is reset through fillRequest when
 * the deleted id is the selected one. The list is reloaded through refreshRequests, and message
 * reports success or the failure text.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CsRequestDeleteAction(
    private val api: CsApi,
    private val token: String,
    private val id: Int,
    private val busy: MutableState<Boolean>,
    private val selectedRequestId: MutableIntState,
    private val requestStatus: MutableState<String>,
    private val operatorNote: MutableState<String>,
    private val replyText: MutableState<String>,
    private val reminderDate: MutableState<String>,
    private val reminderWeekly: MutableState<Boolean>,
    private val selectedClientId: MutableIntState,
    private val context: Context,
    private val query: MutableState<String>,
    private val statusFilter: MutableState<String>,
    private val requests: MutableState<List<JSONObject>>,
    private val message: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            // If this call throws, the editor reset and the reload are both skipped, so the list
            // keeps its old row and only the error text is shown.
            api.deleteServiceRequest(token, id)
            // Clear the editor if the deleted request was selected
            if (selectedRequestId.intValue == id) {
                fillRequest(
                    selectedRequestId,
                    requestStatus,
                    operatorNote,
                    replyText,
                    reminderDate,
                    reminderWeekly,
                    selectedClientId,
                    null
                )
            }
            // The reset runs first, so the reload starts from the cleared selection rather than
            // the deleted id. If this reload throws, the delete has already gone through, but the
            // error text takes the place of the success message.
            refreshRequests(
                api,
                token,
                context,
                query,
                statusFilter,
                requests,
                selectedRequestId,
                requestStatus,
                operatorNote,
                replyText,
                reminderDate,
                reminderWeekly,
                selectedClientId
            )
            message.value = "Заявка удалена."
        } catch (e: Exception) {
            // An exception with a null message falls back to the fixed error text.
            message.value = e.message ?: "Ошибка удаления"
        } finally {
            // Lowered in finally, so busy returns to false whether the delete, the reset or the
            // reload fails.
            busy.value = false
        }
    }
}
