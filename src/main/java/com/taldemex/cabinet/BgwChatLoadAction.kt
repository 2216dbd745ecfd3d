/*
 * Replaces only the chat list with the server's copy, unlike the actions that call refreshAll.
 * busy is held during the call, and message gets either the success text or the exception's
 * message.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Reloads the chat messages. */
internal class BgwChatLoadAction(
    private val api: BgwApi,
    private val token: String,
    private val busy: MutableState<Boolean>,
    private val chat: MutableState<List<JSONObject>>,
    private val message: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            chat.value = api.chat(token)
            message.value = "Чат обновлен."
        } catch (e: Exception) {
            message.value = e.message ?: "Ошибка чата"
        } finally {
            busy.value = false
        }
    }
}
