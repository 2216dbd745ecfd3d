/*
 * Suspend lambda that flips the recommendation flag for one device and social key.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MobicombShowcaseRecommendToggle(
  private val device: PhoneDevice,
  private val socialKey: String,
  private val social: MutableState<PhoneSocialStats>,
) : suspend (CoroutineScope) -> Unit {
  // Sends the toggled recommendation and keeps the stats the server returns.
  override suspend fun invoke(scope: CoroutineScope) {
    val next = RuMobilePublicApi.submitPhoneSocial(
      device.id,
      socialKey,
      social.value.myRating.takeIf { it > 0 } ?: 5,
      !social.value.myRecommended,
    )
    social.value = next
  }
}
