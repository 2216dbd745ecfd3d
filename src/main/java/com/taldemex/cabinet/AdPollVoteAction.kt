/*
 * Records a vote for one option of a poll, using both objects' "id" fields. The server's JSON goes
 * to onUpdate before the confirmation is shown.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdPollVoteAction(private val onUpdate: (JSONObject) -> Unit, private val token: String, private val poll: JSONObject, private val option: JSONObject, private val onMessage: (String) -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val result = Spi4kaApi.voteAdPoll(token, poll.optInt("id"), option.optInt("id"))
            onUpdate(result)
            onMessage("Голос сохранён")
        } catch (e: Exception) {
            // Shows the exception's message, or fixed text if it has none.
            onMessage(e.message ?: "Голос уже сохранён")
        }
    }
}
