/*
 * Deletes one short link by the id in its JSON row, run inside apiRun with the message and reload
 * callbacks.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class ShortLinkDeleteAction(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val row: JSONObject
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        apiRun(onMessage, reload) {
            // optInt gives 0 when "id" is missing or not numeric, so such a row sends id 0.
            Spi4kaApi.deleteShortLink(token, row.optInt("id"))
            "Short link deleted"
        }
    }
}
