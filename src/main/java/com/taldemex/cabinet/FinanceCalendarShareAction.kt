/*
 * Sends the value typed in shareLookup to Spi4kaApi.shareCalendar inside apiRun, together with
 * onMessage and reload. The block's final string is its result.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FinanceCalendarShareAction(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val shareLookup: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        apiRun(onMessage, reload) {
            Spi4kaApi.shareCalendar(token, shareLookup.value)
            // Cleared only after shareCalendar returns, so a failed call keeps the input for
            // another try.
            shareLookup.value = ""
            "Запрос отправлен"
        }
    }
}
