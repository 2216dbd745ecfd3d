/*
 * Sends the scannedCode fixed at construction, not the qrCode field, through Spi4kaApi.playerQr
 * inside apiRun. The qrCode field is still emptied after the call returns, and the confirmation
 * text goes to apiRun.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ProfileTvQrLoginAction(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val scannedCode: String,
    private val qrCode: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        apiRun(onMessage, reload) {
            Spi4kaApi.playerQr(token, scannedCode)
            qrCode.value = ""
            "ТВ плеер подключен к кабинету"
        }
    }
}
