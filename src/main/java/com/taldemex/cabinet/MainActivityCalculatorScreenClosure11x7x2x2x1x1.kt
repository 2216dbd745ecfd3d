package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope

internal class MainActivityCalculatorScreenClosure11x7x2x2x1x1(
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
