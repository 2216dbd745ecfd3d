/*
 * Sends the user's phone rating and recommendation as JSON through RuMobilePublicApi.postJson and
 * turns the reply into PhoneSocialStats by calling it with a coroutine scope.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class RuMobilePhoneSocialPost(
    private val rating: Int,
    private val recommend: Boolean,
    private val deviceId: String,
    private val clientKey: String,
) : suspend (CoroutineScope) -> PhoneSocialStats {
    /**
     * The class is itself a suspend function type, so callers run it by invoking the instance with
     * a scope.
     */
    override suspend fun invoke(scope: CoroutineScope): PhoneSocialStats {
        // On any failure, fall back to stats that only carry the user's own vote.
        return runCatching {
            RuMobilePublicApi
                .postJson(
                    "/api/v1/public/mobicomb/phone-social",
                    JSONObject()
                        .put("device_id", deviceId)
                        .put("client_key", clientKey)
                        .put("rating", rating.coerceIn(1, 5))
                        .put("recommend", recommend),
                )
                .toPhoneSocialStats()
        }.getOrDefault(
            PhoneSocialStats(
                myRating = rating.coerceIn(1, 5),
                myRecommended = recommend,
            ),
        )
    }
}
