/*
 * Suspend lambda with the same body as the captcha load: it calls loadDeleteCaptcha with the auth
 * token, the message and loading states, and then the captcha token, question and answer states in
 * that order.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MobicombPrivacyCaptchaReload(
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
