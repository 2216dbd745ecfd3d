/*
 * Deletes the signed-in profile as a suspend action. It sends the password, confirmation text and
 * captcha token and answer held in Compose state to Spi4kaApi.deleteProfile. On success it shows a
 * message and calls onLogout. On any Exception it shows the error's message, or a fallback text,
 * and requests a new captcha through profileScreenLoadDeleteCaptcha.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ProfileDeleteAction(
	private val token: String,
	private val onMessage: (String) -> Unit,
	private val onLogout: () -> Unit,
	private val deletePasswordState: MutableState<String>,
	private val deleteConfirmState: MutableState<String>,
	private val deleteCaptchaTokenState: MutableState<String>,
	private val deleteCaptchaAnswerState: MutableState<String>,
	private val scope: CoroutineScope,
	private val deleteCaptchaLoadingState: MutableState<Boolean>,
	private val deleteCaptchaQuestionState: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(receiver: CoroutineScope) {
		try {
			Spi4kaApi.deleteProfile(token, deletePasswordState.value, deleteConfirmState.value, deleteCaptchaTokenState.value, deleteCaptchaAnswerState.value)
			onMessage("Профиль удалён")
			// Logout runs only after the delete call has returned without throwing.
			onLogout()
		} catch (error: Exception) {
			onMessage(error.message ?: "Не удалось удалить профиль")
			// The used captcha is spent, so fetch a fresh one for the next attempt.
			profileScreenLoadDeleteCaptcha(scope, deleteCaptchaLoadingState, token, onMessage, deleteCaptchaTokenState, deleteCaptchaQuestionState, deleteCaptchaAnswerState)
		}
	}
}
