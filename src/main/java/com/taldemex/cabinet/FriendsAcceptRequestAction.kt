package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Runs the request built by FriendsAcceptRequestCall for this row through apiRun, which gets
 * the message and reload callbacks.
 */
internal class FriendsAcceptRequestAction(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val row: JSONObject
) : suspend (CoroutineScope) -> Unit {
    /**
     * A fresh call object is built on each run, so the request always uses the token and row
     * captured here.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        apiRun(onMessage, reload, FriendsAcceptRequestCall(token, row))
    }
}
