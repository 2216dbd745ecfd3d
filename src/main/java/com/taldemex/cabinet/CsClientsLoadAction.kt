package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Reloads the client list and then the selected client's services as one busy operation.
 */
internal class CsClientsLoadAction(
    private val busy: MutableState<Boolean>,
    private val api: CsApi,
    private val token: String,
    private val clientQuery: MutableState<String>,
    private val clients: MutableState<List<JSONObject>>,
    private val selectedClientId: MutableIntState,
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
     * Only Exception is caught. Other throwables propagate after finally has reset busy.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // busy is set before either request and is cleared only in finally.
        busy.value = true
        try {
            // Runs before refreshServices because refreshing clients can change selectedClientId,
            // and services are loaded for that id.
            refreshClients(api, token, clientQuery, clients, selectedClientId)
            // Reads selectedClientId as refreshClients left it. The service list and form states
            // passed here may be overwritten.
            refreshServices(
                api,
                token,
                selectedClientId,
                services,
                selectedServiceId,
                serviceName,
                serviceStatus,
                servicePeriod,
                serviceMonthly,
                serviceDiscounted,
                serviceYearly,
                serviceNote,
                serviceNotes
            )
            // The success text is set only after both refreshes return without throwing.
            message.value = "Клиенты обновлены."
        } catch (error: Exception) {
            // If either refresh throws, the services refresh is skipped or partly done and only
            // the error text is shown.
            message.value = error.message ?: "Ошибка клиентов"
        } finally {
            // Resets busy on success and on failure alike.
            busy.value = false
        }
    }
}
