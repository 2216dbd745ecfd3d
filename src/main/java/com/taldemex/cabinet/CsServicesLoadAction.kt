/*
 * Reloads the selected client's services by passing the client selection, the services list and
 * every service editor state to refreshServices. busy covers the call and is cleared in finally.
 * message gets the success text only when refreshServices returns without throwing, and otherwise
 * the exception's message or a fixed error text.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CsServicesLoadAction(private val busy: MutableState<Boolean>, private val api: CsApi, private val token: String, private val selectedClientId: MutableIntState, private val services: MutableState<List<JSONObject>>, private val selectedServiceId: MutableIntState, private val serviceName: MutableState<String>, private val serviceStatus: MutableState<String>, private val servicePeriod: MutableState<String>, private val serviceMonthly: MutableState<String>, private val serviceDiscounted: MutableState<String>, private val serviceYearly: MutableState<String>, private val serviceNote: MutableState<String>, private val serviceNotes: MutableState<String>, private val message: MutableState<String>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        // Arguments are positional, and eight of them are MutableState<String>, so swapping two of
        // them would still compile.
        try { refreshServices(api, token, selectedClientId, services, selectedServiceId, serviceName, serviceStatus, servicePeriod, serviceMonthly, serviceDiscounted, serviceYearly, serviceNote, serviceNotes); message.value = "Услуги обновлены." }
        catch (e: Exception) { message.value = e.message ?: "Ошибка услуг" }
        finally { busy.value = false }
    }
}
