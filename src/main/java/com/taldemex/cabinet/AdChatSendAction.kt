/*
 * Sends a new ad chat message. On success it shows the returned item list, clears the draft and
 * reloads; any exception goes to onMessage instead.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdChatSendAction(
    private val token: String,
    private val body: String,
    private val reload: () -> Unit,
    private val onMessage: (String) -> Unit,
    private val itemsState: MutableState<List<JSONObject>>,
    private val messageState: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val data = Spi4kaApi.adChatSend(token, body)
            val clean = objects(arr(data, "items"))
            itemsState.value = clean
            // The draft is cleared only after the server answers, so a failed send leaves the
            // typed text in place.
            messageState.value = ""
            reload()
        } catch (error: Exception) {
            onMessage(
                error.message ?: "Сообщение не отправлено",
            )
        }
    }
}
