/*
 * Deletes a friend request by giving apiRun the callbacks and a block that calls deleteAdFriend
 * with the row's id and returns a confirmation text.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class FriendsDeleteRequestAction(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val row: JSONObject
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        apiRun(onMessage, reload) {
            // optInt gives 0 when the row has no numeric id.
            Spi4kaApi.deleteAdFriend(token, row.optInt("id"))
            "Заявка удалена"
        }
    }
}
