/*
 * Runs the login flow: it sets loading, clears the message, logs in with the entered credentials
 * and extracts a token. A blank token throws, and its text becomes the message. With a token, it
 * fetches the profile, parses it together with the login and passes the token and both parsed
 * fields to onAuthSuccess. Loading is reset in finally on every path.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MyGksLoginAction(
    private val onAuthSuccess: (String, String?, String?) -> Unit,
    private val loading: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val login: MutableState<String>,
    private val password: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loading.value = true
        message.value = null
        try {
            val loginBody = RuStoreAuthApi.login(login.value, password.value)
            val token = ruAuthTokenFrom(loginBody)
            if (token.isBlank()) error("Токен не получен")

            // Falls back to the login response when the profile request fails.
            val me = runCatching { RuStoreAuthApi.me(token) }
            val source = me.getOrDefault(loginBody)
            val parsed = ruProfileFrom(source, login.value)
            onAuthSuccess(token, parsed.first, parsed.second)
            message.value = "My GKS подключен"
        } catch (e: Exception) {
            message.value = e.message ?: "Не удалось войти"
        } finally {
            loading.value = false
        }
    }
}
