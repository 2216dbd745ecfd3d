/*
 * Submits a numeric rating for one ad post. Unlike the suspend actions, invoke starts its own
 * coroutine on the given scope and returns at once, so it can serve as a plain click handler.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class AdPostRateClick(
    private val scope: CoroutineScope,
    private val onFeedUpdate: (JSONObject) -> Unit,
    private val token: String,
    private val id: Int,
    private val rating: Int,
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                val updated = Spi4kaApi.adRate(token, id, rating)
                onFeedUpdate(updated)
                onMessage("Оценка сохранена")
                reload()
            } catch (e: Exception) {
                // Errors only produce a message; the feed is neither updated nor reloaded.
                onMessage(e.message ?: "Оценка уже поставлена")
            }
        }
    }
}
