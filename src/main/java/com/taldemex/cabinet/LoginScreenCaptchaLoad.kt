/*
 * Suspend block, meant to be launched as a coroutine, that calls loadCaptcha with the login
 * screen's loading flag, token, question, answer and message states; the scope it receives is not
 * passed on.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class LoginScreenCaptchaLoad(
    private val captchaLoading: MutableState<Boolean>,
    private val captchaToken: MutableState<String>,
    private val captchaQuestion: MutableState<String>,
    private val captchaAnswer: MutableState<String>,
    private val localMessage: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loadCaptcha(captchaLoading, captchaToken, captchaQuestion, captchaAnswer, localMessage)
    }
}
