/*
 * Suspend function value that submits a phone-plan consultation request built from the captured
 * form fields and selections, then reports the outcome. It calls
 * RuMobilePublicApi.submitConsultation, clears the loading flag, and writes either the server's
 * reply or a failure message into status. On failure it also opens an SMS that carries summary.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MobicombConsultationSubmit(
    private val device: PhoneDevice,
    private val months: Int,
    private val firstPlan: PhonePlan,
    private val afterPlan: PhonePlan,
    private val gifts: List<String>,
    private val operator: OperatorOption,
    private val connectionType: ConnectionOption,
    private val selectedColor: PhoneColorOption,
    private val discountSettings: ExtraDiscountSettings,
    private val withInternet: Boolean,
    private val cleanName: String,
    private val cleanPhone: String,
    private val cleanCity: String,
    private val cleanEmail: String,
    private val cleanDate: String,
    private val comment: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val context: Context,
    private val summary: String,
    private val status: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // comment is read here, when the call runs, so edits made after construction are still
        // sent.
        val response = RuMobilePublicApi.submitConsultation(
            device,
            months,
            firstPlan,
            afterPlan,
            gifts,
            operator,
            connectionType,
            selectedColor,
            discountSettings,
            withInternet,
            cleanName,
            cleanPhone,
            cleanCity,
            cleanEmail,
            cleanDate,
            comment.value
        )

        loading.value = false

        // When the server rejects the request, the application is sent by SMS instead.
        status.value = if (response.isFailure) {
            // first() needs ContactPhones to be non-empty, otherwise it throws.
            openApplicationSms(context, summary, ContactPhones.first().phone)
            "Сервер не принял заявку: ${response.exceptionOrNull()?.message ?: "ошибка"}. Открыта SMS."
        } else {
            // This branch runs only when the Result succeeded, so getOrThrow cannot throw here,
            // and the returned string becomes the status text unchanged.
            response.getOrThrow()
        }
    }
}
