/*
 * Sends a password change with the token and the current old and new field values inside apiRun,
 * empties both fields only after that call returns, and hands the confirmation text back to
 * apiRun.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ProfilePasswordChangeAction(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val oldPass: MutableState<String>,
    private val newPass: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        apiRun(onMessage, reload) {
            Spi4kaApi.password(token, oldPass.value, newPass.value)
            oldPass.value = ""
            newPass.value = ""
            "Пароль изменен"
        }
    }
}
