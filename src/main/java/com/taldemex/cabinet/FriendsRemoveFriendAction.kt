/*
 * Removes a friend with the same deleteAdFriend call that deletes a request; only the confirmation
 * text the block returns to apiRun differs.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class FriendsRemoveFriendAction(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val row: JSONObject
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        apiRun(onMessage, reload) {
            Spi4kaApi.deleteAdFriend(token, row.optInt("id"))
            "Друг удален"
        }
    }
}
