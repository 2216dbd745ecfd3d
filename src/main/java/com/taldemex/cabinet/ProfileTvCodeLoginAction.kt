/*
 * Sends the code typed into qrCode with the token through Spi4kaApi.playerQr inside apiRun,
 * empties the field only once that call returns, and gives apiRun the confirmation text.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ProfileTvCodeLoginAction(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val qrCode: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        apiRun(onMessage, reload) {
            Spi4kaApi.playerQr(token, qrCode.value)
            qrCode.value = ""
            "ТВ авторизация отправлена"
        }
    }
}
