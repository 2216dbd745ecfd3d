/*
 * Signs a user in with phone and password and moves the app's Compose state into the new session.
 * The action is itself a suspend function of a CoroutineScope for a caller to launch. It raises
 * the loading flag and calls the login API. It then drops three cached entries from preferences
 * while saving the token and mobile mode, clears playback state, and empties the loaded data. Any
 * exception becomes the message, and the finally block lowers loading on every path.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CabinetAppLoginAction(
    private val loginPhone: String,
    private val loginPassword: String,
    private val prefs: SharedPreferences,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val payload: MutableState<JSONObject?>,
    private val expenses: MutableState<JSONObject?>,
    private val serviceTypes: MutableState<List<JSONObject>>,
    private val tab: MutableState<Tab>,
    private val token: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loading.value = true; message.value = null
        try {
            val response = Spi4kaApi.login(loginPhone, loginPassword)
            val newToken = authTokenFrom(response)
            // check throws with this text, and the catch below turns it into the shown message.
            check(newToken.isNotBlank()) { "Токен не получен" }
            prefs.edit()
                .remove("cache_payload_v1")
                .remove("cache_expenses_v1")
                .remove("cache_service_types_v1")
                .putString("token", newToken)
                .putString("app_mode", "mobile")
                .apply()
            clearPlaybackState(context)
            payload.value = null; expenses.value = null; serviceTypes.value = emptyList()
            // A pending shared wish opens the Calc tab right after login.
            if (ShoppingWishShare.hasPending(context)) tab.value = Tab.Calc
            // The token is published last, after the prefs write and data reset, so the new
            // session starts from emptied payload, expenses and service types.
            token.value = newToken
        } catch (e: Exception) {
            message.value = e.message ?: "Не удалось войти"
        } finally {
            loading.value = false
        }
    }
}
