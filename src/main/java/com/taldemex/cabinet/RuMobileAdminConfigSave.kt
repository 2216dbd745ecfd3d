/*
 * Saves the edited config as a suspend function value: it sets the busy flag and a progress
 * message, sends the JSON to the API, and replaces the stored config with the server's response.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Sends the edited config to the server and stores the returned version.
internal class RuMobileAdminConfigSave(
    private val busyState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
    private val api: RuMobileAdminApi,
    private val current: JSONObject,
    private val configState: MutableState<JSONObject?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        busyState.value = true
        messageState.value = "Сохранение..."
        try {
            val updated = api.saveConfig(current)
            // On failure this line is skipped, so the old config stays and only the message
            // changes.
            configState.value = updated
            messageState.value = "Сохранено. RU Mobile получит данные при следующей загрузке."
        } catch (t: Throwable) {
            messageState.value = t.message ?: "Ошибка сохранения"
        } finally {
            // Cleared on success and failure alike.
            busyState.value = false
        }
    }
}
