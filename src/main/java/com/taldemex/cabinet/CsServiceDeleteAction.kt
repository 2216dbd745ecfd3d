/*
 * Deletes one client service and applies the result. The server's returned list becomes the new
 * services value, and the service editor is reset through fillService when the deleted id is the
 * selected one. busy stays true for the call and is lowered in finally, and message shows success
 * or the error.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CsServiceDeleteAction(
    private val api: CsApi,
    private val token: String,
    private val id: Int,
    private val busy: MutableState<Boolean>,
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
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            // The delete call returns the updated list, which replaces services directly, with no
            // separate reload. If the call throws, services and the editor keep their old values.
            services.value = api.deleteClientService(token, id)
            // Clear the editor if the deleted service was selected
            if (selectedServiceId.intValue == id) {
                fillService(
                    selectedServiceId,
                    serviceName,
                    serviceStatus,
                    servicePeriod,
                    serviceMonthly,
                    serviceDiscounted,
                    serviceYearly,
                    serviceNote,
                    serviceNotes,
                    null
                )
            }
            // Set only after both the list update and the optional reset succeeded.
            message.value = "Услуга удалена."
        } catch (e: Exception) {
            message.value = e.message ?: "Ошибка удаления услуги"
        } finally {
            busy.value = false
        }
    }
}
