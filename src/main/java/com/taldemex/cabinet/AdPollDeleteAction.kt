/*
 * Asks the server to delete the poll with the given id and passes the returned JSON to onUpdate.
 * It then shows a confirmation, or the error text on failure.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdPollDeleteAction(private val onUpdate: (JSONObject) -> Unit, private val token: String, private val poll: JSONObject, private val onMessage: (String) -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // optInt gives 0 when the poll has no "id".
            val result = Spi4kaApi.deleteAdPoll(token, poll.optInt("id"))
            onUpdate(result)
            onMessage("Опрос удалён")
        } catch (e: Exception) {
            onMessage(e.message ?: "Опрос не удалён")
        }
    }
}
