/*
 * Sends a "like" reaction for the comment id in row and passes the returned object to
 * onFeedUpdate. On an exception it only reports the message or a fallback text.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdCommentLikeAction(
    private val onFeedUpdate: (JSONObject) -> Unit,
    private val token: String,
    private val row: JSONObject,
    private val onMessage: (String) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // optInt yields 0 when row has no "id".
            val updated = Spi4kaApi.adCommentReaction(token, row.optInt("id"), "like")
            onFeedUpdate(updated)
        } catch (error: Exception) {
            onMessage(error.message ?: "Лайк не сохранён")
        }
    }
}
