/*
 * Waits on the NFC endpoint through apiRun and reports the result's token field, or "готов" when
 * the result has no token.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope

internal class FinanceNfcWaitAction(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        apiRun(onMessage, reload) {
            val result = Spi4kaApi.nfcWait(token)
            "NFC: ${result.optString("token", "готов")}"
        }
    }
}
