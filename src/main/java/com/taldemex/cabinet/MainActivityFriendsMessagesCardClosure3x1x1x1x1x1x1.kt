package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Runs the request built by the ...x1x1x1x1x1x1x1 closure for this row through apiRun, which gets
 * the message and reload callbacks.
 */
internal class MainActivityFriendsMessagesCardClosure3x1x1x1x1x1x1(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val row: JSONObject
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        apiRun(onMessage, reload, MainActivityFriendsMessagesCardClosure3x1x1x1x1x1x1x1(token, row))
    }
}
