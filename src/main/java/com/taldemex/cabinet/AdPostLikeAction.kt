/*
 * Sends a like reaction for one ad post. On success it passes the returned JSON to onFeedUpdate,
 * confirms trust, shows a message and reloads, in that order.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdPostLikeAction(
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
            val updated = Spi4kaApi.adPostReaction(token, id, "like")
            onFeedUpdate(updated)
            trustConfirmed.value = true
            // A like sets trust to the top value, 100.
            trustValue.value = 100f
            onMessage("Доверие автору повышено")
            reload()
        } catch (e: Exception) {
            // Confirmed on failure too, with the exception text or a fallback saying the reaction
            // is already saved.
            trustConfirmed.value = true
            onMessage(e.message ?: "Реакция уже сохранена")
        }
    }
}
