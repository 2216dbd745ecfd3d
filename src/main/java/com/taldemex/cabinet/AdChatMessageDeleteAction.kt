/*
 * Deletes one ad chat message. It sends the row's id with the token, hands the server's JSON
 * answer to onUpdate, and reports any exception through onMessage.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdChatMessageDeleteAction(
    private val onUpdate: (JSONObject) -> Unit,
    private val token: String,
    private val row: JSONObject,
    private val onMessage: (String) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // optInt gives 0 if the row has no numeric id.
            val data = Spi4kaApi.adChatDelete(token, row.optInt("id"))
            onUpdate(data)
        } catch (error: Exception) {
            onMessage(
                error.message ?: "Сообщение не удалено",
            )
        }
    }
}
