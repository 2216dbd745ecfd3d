/*
 * Runs the account-deletion request as a suspend lambda that takes a CoroutineScope and reads the
 * password, confirmation and captcha fields from shared Compose state. It raises loading and
 * clears the message first, then calls deleteProfile. Afterwards it writes either a success
 * message or the error text, and on failure it reloads the captcha. The finally block lowers
 * loading on both paths.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MobicombAccountDeleteAction(
    private val authToken: String,
    private val onAccountDeleted: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val deletePassword: MutableState<String>,
    private val deleteConfirm: MutableState<String>,
    private val deleteCaptchaToken: MutableState<String>,
    private val deleteCaptchaAnswer: MutableState<String>,
    private val deleteCaptchaQuestion: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loading.value = true
        message.value = null
        try {
            RuStoreAuthApi.deleteProfile(
                authToken,
                deletePassword.value,
                deleteConfirm.value,
                deleteCaptchaToken.value,
                deleteCaptchaAnswer.value
            )
            message.value = "Запрос выполнен. Аккаунт удален."
            // The callback runs only after deleteProfile returns without throwing, so a failed
            // request never reports deletion.
            onAccountDeleted()
        } catch (e: Exception) {
            // Falls back to a fixed text when the exception carries no message of its own.
            message.value = e.message ?: "Не удалось отправить запрос."
            // A used captcha is no longer valid, so fetch a fresh one
            if (deleteCaptchaToken.value.isNotBlank()) {
                loadDeleteCaptcha(
                    authToken,
                    message,
                    loading,
                    deleteCaptchaToken,
                    deleteCaptchaQuestion,
                    deleteCaptchaAnswer
                )
            }
        } finally {
            // Runs on success and on failure, including after the captcha reload, so loading is
            // reset on both paths.
            loading.value = false
        }
    }
}
