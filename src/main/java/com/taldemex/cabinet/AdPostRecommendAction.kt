/*
 * Sends a recommend request for one ad post in the caller's coroutine. On success the returned
 * JSON goes to onFeedUpdate before the message and the reload.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdPostRecommendAction(
    private val onFeedUpdate: (JSONObject) -> Unit,
    private val token: String,
    private val id: Int,
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val updated = Spi4kaApi.adPostRecommendation(token, id, "recommend")
            onFeedUpdate(updated)
            onMessage("Рекомендация сохранена")
            reload()
        } catch (e: Exception) {
            // Failure shows the exception text, or a fallback saying the recommendation is already
            // saved.
            onMessage(e.message ?: "Рекомендация уже сохранена")
        }
    }
}
