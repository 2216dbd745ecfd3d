/*
 * Sends the current request text as a service request of type expert_care through apiRun, passing
 * along the message and reload callbacks.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ServicesScreenSendRequestAction(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val requestText: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        apiRun(
            onMessage,
            reload
        ) {
            val text = requestText.value
            Spi4kaApi.serviceRequest(token, "expert_care", text)
            // The field is cleared only after serviceRequest returns, so if that call throws, the
            // typed text stays in the field.
            requestText.value = ""
            "Заявка отправлена"
        }
    }
}
