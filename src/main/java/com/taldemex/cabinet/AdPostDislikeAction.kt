/*
 * Sends a dislike reaction for one ad post inside the caller's coroutine. It passes the server's
 * updated JSON to onFeedUpdate, then updates the shared trust state and reloads.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdPostDislikeAction(
    private val onFeedUpdate: (JSONObject) -> Unit,
    private val token: String,
    private val id: Int,
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val trustConfirmed: MutableState<Boolean>,
    private val trustValue: MutableState<Float>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val updated = Spi4kaApi.adPostReaction(token, id, "dislike")
            onFeedUpdate(updated)
            trustConfirmed.value = true
            // A dislike sets trust to 0.
            trustValue.value = 0f
            onMessage("Доверие автору понижено")
            reload()
        } catch (e: Exception) {
            // Set even when the request fails, so the trust step counts as settled either way.
            trustConfirmed.value = true
            onMessage(e.message ?: "Реакция уже сохранена")
        }
    }
}
