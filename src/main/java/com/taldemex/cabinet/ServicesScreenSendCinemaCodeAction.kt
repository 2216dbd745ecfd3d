/*
 * Sends the current cinemaCode value with the token inside apiRun, whose block ends by returning
 * the confirmation text.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ServicesScreenSendCinemaCodeAction(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val cinemaCode: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        apiRun(onMessage = onMessage, reload = reload) {
            Spi4kaApi.cinemaCode(token, cinemaCode.value)
            // Reached only if the call returns, so a failed send keeps the typed code.
            cinemaCode.value = ""
            "Код отправлен"
        }
    }
}
