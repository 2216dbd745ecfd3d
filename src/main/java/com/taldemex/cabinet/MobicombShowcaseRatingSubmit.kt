/*
 * Submits a rating for the device under the given social key and replaces the shared social stats
 * with whatever the API call returns.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MobicombShowcaseRatingSubmit(
    private val device: PhoneDevice,
    private val socialKey: String,
    private val rating: Int,
    private val social: MutableState<PhoneSocialStats>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The current myRecommended flag is read before the call and sent along unchanged with the
        // new rating.
        social.value = RuMobilePublicApi.submitPhoneSocial(
            device.id,
            socialKey,
            rating,
            social.value.myRecommended
        )
    }
}
