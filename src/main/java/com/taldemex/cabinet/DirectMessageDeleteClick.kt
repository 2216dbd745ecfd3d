/*
 * Deletes a direct message on click by calling the API in a launched coroutine inside apiRun, then
 * drops it from the shared message list and returns a status text.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class DirectMessageDeleteClick(
    private val scope: CoroutineScope,
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val msg: JSONObject,
    private val messages: MutableState<List<JSONObject>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            apiRun(onMessage, reload) {
                // The list changes only if this call returns without throwing; a missing id reads
                // as 0.
                Spi4kaApi.deleteDirectMessage(token, msg.optInt("id"))
                // Drop the deleted message from the local list.
                messages.value = messages.value.filterNot { it.optInt("id") == msg.optInt("id") }
                "Сообщение удалено"
            }
        }
    }
}
