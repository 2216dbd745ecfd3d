/*
 * Runs one registration attempt as a suspend function, reading form fields from Compose
 * MutableState holders and writing progress back into message and loading. Local checks run first
 * and return before any network call. It then registers, logs in if no token came back, fetches
 * the profile, and passes the token, name and phone to onAuthSuccess.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MyGksRegisterAction(
    private val onAuthSuccess: (String, String, String) -> Unit,
    private val regPassword: MutableState<String>,
    private val regConfirm: MutableState<String>,
    private val captchaToken: MutableState<String>,
    private val captchaAnswer: MutableState<String>,
    private val message: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val phone: MutableState<String>,
    private val email: MutableState<String>,
    private val firstName: MutableState<String>,
    private val lastName: MutableState<String>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Only the first failing check is reported; a 5-character password reports length even
        // when the confirmation also differs.
        val localError = when {
            regPassword.value.length < 6 -> "Пароль должен быть не короче 6 символов"
            regPassword.value != regConfirm.value -> "Пароли не совпадают"
            captchaToken.value.isBlank() || captchaAnswer.value.isBlank() -> "Пройдите проверку"
            else -> null
        }
        if (localError != null) {
            message.value = localError
            return
        }
        // Loading is set only after validation passes; the finally block clears it on every path
        // from here, errors included.
        loading.value = true
        message.value = null
        try {
            var auth = RuStoreAuthApi.register(
                phone.value,
                email.value,
                firstName.value,
                lastName.value,
                regPassword.value,
                regConfirm.value,
                captchaToken.value,
                captchaAnswer.value
            )
            // No token from registration: log in by phone, falling back to e-mail
            if (ruAuthTokenFrom(auth).isBlank()) {
                // If phone login throws, e-mail login is tried, and its exception reaches the
                // catch below.
                auth = runCatching { RuStoreAuthApi.login(phone.value, regPassword.value) }
                    .getOrElse { RuStoreAuthApi.login(email.value, regPassword.value) }
            }
            val token = ruAuthTokenFrom(auth)
            if (token.isBlank()) throw IllegalStateException("Токен не получен")
            // If the profile request fails, name and phone are parsed from the registration or
            // login response instead.
            val profile = runCatching { RuStoreAuthApi.me(token) }.getOrDefault(auth)
            val profileData = ruProfileFrom(profile, phone.value)
            // The fallback name is trimmed so that one empty part leaves no stray space.
            val finalName = profileData.first.ifBlank { (firstName.value + " " + lastName.value).trim() }
            val finalPhone = profileData.second.ifBlank { phone.value }
            onAuthSuccess(token, finalName, finalPhone)
            message.value = "Регистрация открыта"
        } catch (e: Exception) {
            message.value = e.message ?: "Не удалось зарегистрироваться"
        } finally {
            loading.value = false
        }
    }
}
