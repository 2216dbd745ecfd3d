/*
 * Creates an account from the entered fields and captcha, then opens the session the same way the
 * login action does. If registration yields no token, the action logs in with the phone, falling
 * back to the e-mail. A token that is still blank fails the check. On success it removes three
 * cached entries, saves the token and mobile mode, clears playback state, empties the loaded data,
 * and sets the token, tab and a success message together. Any exception becomes the message, and
 * loading is lowered in finally.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CabinetAppRegisterAction(
    private val phone: String,
    private val email: String,
    private val firstName: String,
    private val lastName: String,
    private val password: String,
    private val password2: String,
    private val captchaToken: String,
    private val captchaAnswer: String,
    private val prefs: SharedPreferences,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val payload: MutableState<JSONObject?>,
    private val expenses: MutableState<JSONObject?>,
    private val serviceTypes: MutableState<List<JSONObject>>,
    private val token: MutableState<String>,
    private val tab: MutableState<Tab>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loading.value = true; message.value = null
        try {
            val response = Spi4kaApi.register(phone, email, firstName, lastName, password, password2, captchaToken, captchaAnswer)
            // Registration gave no token: sign in by phone, then by e-mail.
            val newToken = authTokenFrom(response).ifBlank {
                // Only an exception from the phone login triggers the e-mail attempt. A phone
                // login that returns no token is not retried, and an exception from the e-mail
                // login reaches the catch below.
                runCatching { Spi4kaApi.login(phone, password) }.getOrElse { Spi4kaApi.login(email, password) }.let(::authTokenFrom)
            }
            check(newToken.isNotBlank()) { "Токен не получен" }
            prefs.edit()
                .remove("cache_payload_v1")
                .remove("cache_expenses_v1")
                .remove("cache_service_types_v1")
                .putString("token", newToken)
                .putString("app_mode", "mobile")
                .apply()
            clearPlaybackState(context)
            // Unlike the login action, this always sets a tab, falling back to Home.
            payload.value = null; expenses.value = null; serviceTypes.value = emptyList(); token.value = newToken; tab.value = if (ShoppingWishShare.hasPending(context)) Tab.Calc else Tab.Home; message.value = "Кабинет открыт"
        } catch (e: Exception) {
            message.value = e.message ?: "Не удалось создать регистрацию"
        } finally {
            loading.value = false
        }
    }
}
