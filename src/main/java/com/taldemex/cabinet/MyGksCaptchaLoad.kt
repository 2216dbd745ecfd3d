/*
 * Suspend function value that forwards its captured Compose states to myGksAuthPanelLoadCaptcha in
 * the order loading flag, token, question, answer, message; the scope argument is not passed on.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MyGksCaptchaLoad(
    private val captchaLoading: MutableState<Boolean>,
    private val captchaToken: MutableState<String>,
    private val captchaQuestion: MutableState<String>,
    private val captchaAnswer: MutableState<String>,
    private val message: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        myGksAuthPanelLoadCaptcha(captchaLoading, captchaToken, captchaQuestion, captchaAnswer, message)
    }
}
