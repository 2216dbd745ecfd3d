/*
 * Suspending action that disables finance consent. It hands apiRun the message and reload
 * callbacks and a FinanceConsentDisableRequest, and that request reads and then clears the shared
 * password and dialog states.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FinanceConsentDisableAction(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val disablePassword: MutableState<String>,
    private val disableFinanceOpen: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        apiRun(
            onMessage,
            reload,
            FinanceConsentDisableRequest(
                token,
                disablePassword,
                disableFinanceOpen,
            ),
        )
    }
}
