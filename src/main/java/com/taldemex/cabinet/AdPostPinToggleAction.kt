/*
 * Suspend action that flips the pinned state of an ad publication, sending the server the opposite
 * of the post's current is_pinned flag.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdPostPinToggleAction(
    private val post: JSONObject,
    private val onFeedUpdate: (JSONObject) -> Unit,
    private val token: String,
    private val id: Int,
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // A missing is_pinned counts as false, so the request pins: absent flag gives
            // nextPinned true.
            val nextPinned = !post.optBoolean("is_pinned")
            val updated = Spi4kaApi.pinAdPublication(token, id, nextPinned)
            onFeedUpdate(updated)
            onMessage(
                if (nextPinned) "Публикация отправлена в TOP" else "Публикация снята с TOP"
            )
            reload()
        } catch (e: Exception) {
            onMessage(e.message ?: "TOP не изменён")
        }
    }
}
