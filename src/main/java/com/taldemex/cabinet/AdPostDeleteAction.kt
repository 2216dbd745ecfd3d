/*
 * Suspend action that deletes the ad publication with the given id; the returned JSONObject goes
 * to onFeedUpdate before the message and reload, and errors only produce a message.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdPostDeleteAction(
    private val onFeedUpdate: (JSONObject) -> Unit,
    private val token: String,
    private val id: Int,
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val updated = Spi4kaApi.deleteAdPublication(token, id)
            onFeedUpdate(updated)
            onMessage("Публикация удалена")
            reload()
        } catch (e: Exception) {
            onMessage(e.message ?: "Не удалось удалить")
        }
    }
}
