/*
 * Deletes an ad comment by the row's id, passes the server's answer to onFeedUpdate, confirms
 * through onMessage and reloads. On an exception only the error message is shown.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdCommentDeleteAction(
    private val onFeedUpdate: (JSONObject) -> Unit,
    private val token: String,
    private val row: JSONObject,
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val data = Spi4kaApi.deleteAdComment(token, row.optInt("id"))
            onFeedUpdate(data)
            onMessage("Комментарий удалён")
            // This is skipped on failure, because the exception jumps straight to the catch.
            reload()
        } catch (error: Exception) {
            onMessage(
                error.message ?: "Комментарий не удалён",
            )
        }
    }
}
