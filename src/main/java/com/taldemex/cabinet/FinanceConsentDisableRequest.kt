/*
 * Disables finance consent with the typed password. Only after that call returns does it clear the
 * password, close the dialog state and return the success text.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal class FinanceConsentDisableRequest(
    private val token: String,
    private val disablePassword: MutableState<String>,
    private val disableFinanceOpen: MutableState<Boolean>,
) : suspend () -> String {
    override suspend fun invoke(): String {
        Spi4kaApi.disableFinanceConsent(token, disablePassword.value)
        disablePassword.value = ""
        disableFinanceOpen.value = false
        return "Финансовая история удалена"
    }
}
