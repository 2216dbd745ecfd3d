/*
 * Suspend lambda that loads a delete-account captcha by calling loadDeleteCaptcha with the auth
 * token, the message and loading states, and the captcha token, question and answer states. The
 * arguments go in the same order as in the delete action's failure path.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MobicombPrivacyCaptchaLoad(
    private val authToken: String,
    private val message: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val deleteCaptchaToken: MutableState<String>,
    private val deleteCaptchaQuestion: MutableState<String>,
    private val deleteCaptchaAnswer: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loadDeleteCaptcha(authToken, message, loading, deleteCaptchaToken, deleteCaptchaQuestion, deleteCaptchaAnswer)
    }
}
