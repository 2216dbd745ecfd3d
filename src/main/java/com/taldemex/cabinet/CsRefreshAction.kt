package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Suspend lambda run with a coroutine scope; it reloads every workbench list and form through
 * refreshAll while busy is raised.
 */
internal class CsRefreshAction(
    private val busy: MutableState<Boolean>,
    private val api: CsApi,
    private val token: String,
    private val user: MutableState<JSONObject>,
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
    private val clientQuery: MutableState<String>,
    private val clients: MutableState<List<JSONObject>>,
    private val services: MutableState<List<JSONObject>>,
    private val selectedServiceId: MutableIntState,
    private val serviceName: MutableState<String>,
    private val serviceStatus: MutableState<String>,
    private val servicePeriod: MutableState<String>,
    private val serviceMonthly: MutableState<String>,
    private val serviceDiscounted: MutableState<String>,
    private val serviceYearly: MutableState<String>,
    private val serviceNote: MutableState<String>,
    private val serviceNotes: MutableState<String>,
    private val message: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * refreshAll runs in the coroutine that calls invoke, so the message is written only after it
     * returns or throws.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Busy stays true for the whole refresh, and the finally block always clears it, even when
        // refreshAll throws.
        busy.value = true
        try {
            // If any step of the refresh fails, the states it already replaced keep their new
            // values; only the message reports the failure.
            refreshAll(api, token, user, context, query, statusFilter, requests, selectedRequestId, requestStatus, operatorNote, replyText, reminderDate, reminderWeekly, selectedClientId, clientQuery, clients, services, selectedServiceId, serviceName, serviceStatus, servicePeriod, serviceMonthly, serviceDiscounted, serviceYearly, serviceNote, serviceNotes)
            // This text is set only when refreshAll returns normally, so a success text never
            // follows a partial failure.
            message.value = "Обновлено."
        } catch (error: Exception) {
            // An exception with no message falls back to a fixed text, so the user never sees an
            // empty message.
            message.value = error.message ?: "Ошибка обновления"
        } finally {
            // The catch body runs before finally, so the final message is already in place when
            // busy drops.
            busy.value = false
        }
    }
}
