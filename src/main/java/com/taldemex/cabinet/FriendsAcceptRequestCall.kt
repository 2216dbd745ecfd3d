/*
 * Suspend action that calls Spi4kaApi.patchAdFriend with the token, the row's id (0 if that field
 * is absent, per optInt) and "accepted", then returns a confirmation message.
 */
package com.taldemex.cabinet

import org.json.JSONObject

internal class FriendsAcceptRequestCall(
    private val token: String,
    private val row: JSONObject,
) : suspend () -> String {
    override suspend fun invoke(): String {
        Spi4kaApi.patchAdFriend(token, row.optInt("id"), "accepted")
        return "Друг добавлен"
    }
}
