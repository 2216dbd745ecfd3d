/*
 * Suspending action that enables finance consent through apiRun, passing the message and reload
 * callbacks and a block that returns the success text.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope

internal class FinanceConsentEnableAction(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        apiRun(onMessage, reload) {
            Spi4kaApi.enableFinanceConsent(token)
            "Контроль финансов включён"
        }
    }
}
