/*
 * Saves the service editor for a client. The eight editor fields are turned into a payload, which
 * either updates the selected service or creates a new one under clientId. The list the server
 * returns replaces services, and the editor is then reset. busy covers the whole sequence, and
 * message reports the outcome.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CsServiceSaveAction(private val api: CsApi, private val token: String, private val clientId: Int, private val busy: MutableState<Boolean>, private val serviceName: MutableState<String>, private val serviceStatus: MutableState<String>, private val servicePeriod: MutableState<String>, private val serviceMonthly: MutableState<String>, private val serviceDiscounted: MutableState<String>, private val serviceYearly: MutableState<String>, private val serviceNote: MutableState<String>, private val serviceNotes: MutableState<String>, private val selectedServiceId: MutableIntState, private val services: MutableState<List<JSONObject>>, private val message: MutableState<String>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            // csServicePayload reads the editor strings as they are now; if it throws, no network
            // call is made.
            val payload = csServicePayload(serviceName.value, serviceStatus.value, servicePeriod.value, serviceMonthly.value, serviceDiscounted.value, serviceYearly.value, serviceNote.value, serviceNotes.value)
            // A positive selected id updates that service; otherwise a new one is created for the client.
            services.value = if (selectedServiceId.intValue > 0) api.patchClientService(token, selectedServiceId.intValue, payload) else api.createClientService(token, clientId, payload)
            // Null is passed instead of the saved service, so after both create and update the
            // editor goes back to the state fillService gives for null rather than showing the
            // saved entry.
            fillService(selectedServiceId, serviceName, serviceStatus, servicePeriod, serviceMonthly, serviceDiscounted, serviceYearly, serviceNote, serviceNotes, null)
            message.value = "Услуга сохранена."
        } catch (e: Exception) { message.value = e.message ?: "Ошибка услуги" }
        finally { busy.value = false }
    }
}
