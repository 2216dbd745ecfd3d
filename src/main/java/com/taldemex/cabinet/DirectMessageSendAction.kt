/*
 * Sends a direct message to the target's id as a suspend action, then shows the returned items,
 * clears the draft and reloads; any exception goes to onMessage instead.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class DirectMessageSendAction(
    private val token: String,
    private val target: JSONObject,
    private val nextBody: String,
    private val reload: () -> Unit,
    private val onMessage: (String) -> Unit,
    private val messages: MutableState<List<JSONObject>>,
    private val body: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val response = Spi4kaApi.sendDirectMessage(token, target.optInt("id"), nextBody)
            messages.value = objects(arr(response, "items"))
            // Cleared only after a successful send, so a failed send keeps the draft text for
            // another try.
            body.value = ""
            reload()
        } catch (error: Exception) {
            onMessage(error.message ?: "Сообщение не отправлено")
        }
    }
}
