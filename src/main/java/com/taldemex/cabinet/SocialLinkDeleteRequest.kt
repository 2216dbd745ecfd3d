package com.taldemex.cabinet

import org.json.JSONObject

/**
 * Deletes the row's social link by its platform; the returned text is apiRun's message.
 */
internal class SocialLinkDeleteRequest(
    private val token: String,
    private val row: JSONObject,
) : suspend () -> String {
    override suspend fun invoke(): String {
        // The success text is returned only if the delete call returns without throwing.
        Spi4kaApi.deleteSocialLink(token, row.optString("platform"))
        return "Ссылка удалена"
    }
}
