/*
 * Deletes a social link by handing apiRun a SocialLinkDeleteRequest built from the token and row,
 * rather than an inline block.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class SocialLinkDeleteAction(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val row: JSONObject
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        apiRun(onMessage, reload, SocialLinkDeleteRequest(token, row))
    }
}
