/*
 * Sends a not_recommend opinion for post id and hands the response to onFeedUpdate, then reports
 * success and reloads.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdPostNotRecommendAction(
    private val onFeedUpdate: (JSONObject) -> Unit,
    private val token: String,
    private val id: Int,
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            onFeedUpdate(Spi4kaApi.adPostRecommendation(token, id, "not_recommend"))
            onMessage("Мнение сохранено")
            reload()
        } catch (error: Exception) {
            // Any failure in the request, onFeedUpdate, onMessage or reload ends here, and a null
            // message falls back to the fixed text.
            onMessage(error.message ?: "Мнение уже сохранено")
        }
    }
}
