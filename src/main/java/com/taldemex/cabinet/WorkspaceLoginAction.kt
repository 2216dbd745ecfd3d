/*
 * Runs one login-by-code attempt as a suspend function over a coroutine scope, reporting progress
 * through shared Compose state.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class WorkspaceLoginAction(
    private val api: WorkspaceCodeApi,
    private val cleanCode: String,
    private val onToken: (String) -> Unit,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val result = api.loginByCode(cleanCode)
            // An empty token is not rejected: it is still installed as cookies and passed to
            // onToken.
            val token = result.optString("access_token").orEmpty()
            installWorkspaceCookies(token)
            message.value = "Вход выполнен."
            onToken(token)
        } catch (error: Exception) {
            message.value = error.message ?: "Не удалось войти по коду."
        } finally {
            // Clears busy after success and failure alike.
            busy.value = false
        }
    }
}
