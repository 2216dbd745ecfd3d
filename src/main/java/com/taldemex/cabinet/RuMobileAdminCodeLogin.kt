/*
 * Signs in with a code as a suspend function value that drives Compose state: it raises the busy
 * flag, then calls login, config and, if needed, the profile API in order, and only then publishes
 * config, profile and token together.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Logs in with a code, then loads the config and the user profile.
internal class RuMobileAdminCodeLogin(
    private val busyState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
    private val api: RuMobileAdminApi,
    private val code: String,
    private val configState: MutableState<JSONObject?>,
    private val profileState: MutableState<JSONObject?>,
    private val tokenState: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        busyState.value = true
        messageState.value = "Вход по коду..."
        try {
            val login = api.loginByCode(code)
            val jwt = login.optString("access_token")
            // optString returns an empty string when the key is absent, so a missing token also
            // fails here, via error, and ends up in the catch below.
            if (jwt.isBlank()) error("Сервер не вернул токен")
            val config = api.loadConfig()
            // The login response may already carry the user; otherwise ask the server.
            val user = login.optJSONObject("user") ?: api.me()
            // Any earlier failure skips these writes, so the previous config, profile and token
            // stay as they were.
            configState.value = config
            profileState.value = user
            tokenState.value = jwt
            messageState.value = "Вход выполнен."
        } catch (t: Throwable) {
            messageState.value = t.message ?: "Ошибка входа"
        } finally {
            busyState.value = false
        }
    }
}
