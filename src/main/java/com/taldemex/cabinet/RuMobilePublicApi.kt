/*
 * Sends phone-order consultation requests and phone rating data to a remote HTTP JSON API, running
 * the network work on the IO dispatcher. submitConsultation builds a quote and a text summary,
 * flattens them with the customer's fields into one JSON body and hands it to postJson. postJson
 * POSTs to the base URL from getRuMobileApiBaseUrl and either returns the parsed reply or throws
 * with the server's detail text. fetchPhoneSocial does its own GET and falls back to a
 * default-constructed PhoneSocialStats on any failure, while submitPhoneSocial delegates to
 * RuMobilePhoneSocialPost.
 */
package com.taldemex.cabinet

import android.net.Uri
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal object RuMobilePublicApi {
    /**
     * Exceptions from quote building, JSON assembly or the request are caught by runCatching and
     * returned as a failed Result instead of being thrown. On success the Result holds a message
     * for the user.
     */
    suspend fun submitConsultation(
        device: PhoneDevice,
        months: Int,
        firstPlan: PhonePlan,
        afterPlan: PhonePlan,
        gifts: List<String>,
        operator: OperatorOption,
        connectionType: ConnectionOption,
        selectedColor: PhoneColorOption?,
        discountSettings: ExtraDiscountSettings,
        withInternet: Boolean,
        name: String,
        phone: String,
        city: String,
        email: String,
        preferredDate: String,
        comment: String
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val quote = quoteFor(device, months, firstPlan, afterPlan, operator, connectionType, discountSettings)
            // Each triple is kind, name and amount, and every amount here is 0. With withInternet
            // true and gifts ["case", "charger"], the list becomes internet_bonus, gift case and
            // gift charger, in that order.
            val addons = mutableListOf<Triple<String, String, Int>>()
            val giftList = mutableListOf<String>()
            if (withInternet) addons += Triple("internet_bonus", "Доп бонус при консультации", 0)
            // Each gift goes both to giftList, which fills the plain "gifts" array, and to addons,
            // which fills the structured "addons" array.
            gifts.forEach { gift ->
                giftList += gift
                addons += Triple("gift", gift, 0)
            }
            val details = applicationSummary(
                device = device,
                planMonths = months,
                plan = firstPlan,
                afterPlan = afterPlan,
                selectedGifts = gifts,
                operator = operator,
                connectionType = connectionType,
                selectedColor = selectedColor,
                customerName = name,
                customerPhone = phone,
                customerComment = comment,
                withInternetBonus = withInternet,
                discountSettings = discountSettings
            )
            // JSONObject.put returns the same object, so the whole body is built as one chain. The
            // price and discount figures come from the quote computed above.
            val body = JSONObject()
                .put("name", name)
                .put("phone", phone)
                .put("city", city)
                .put("email", email)
                .put("preferred_date", preferredDate)
                .put("carrier_id", operator.id)
                .put("carrier", operator.title)
                .put("device_id", device.id)
                .put("device_name", displayNameWithMemory(device))
                .put("device_model", device.model)
                .put("device_maker", brandLabel(device.maker))
                .put("factory_price", quote.deviceOriginalPrice)
                .put("support", quote.deviceSupport)
                .put("principal", quote.devicePrincipal)
                .put("color_id", selectedColor?.id.orEmpty())
                .put("color_title", selectedColor?.title.orEmpty())
                .put("with_internet", withInternet)
                .put("gifts", JSONArray().apply { giftList.forEach { put(it) } })
                .put("mobicomb_extra_discount", quote.additionalDiscount)
                .put("mobicomb_promo_action", isMobicombPromo(device))
                .put("app_promo_discount", quote.appPromoDiscount)
                .put("discount_mode", discountSettings.discountMode.name.lowercase())
                .put("discount_mode_label", discountModeLabel(discountSettings.discountMode))
                .put("plan_id", firstPlan.id)
                .put("plan_name", firstPlan.title)
                .put("after_plan_id", afterPlan.id)
                .put("after_plan_name", afterPlan.title)
                .put("mode", discountSettings.discountMode.name.lowercase())
                .put("mode_label", discountModeLabel(discountSettings.discountMode))
                .put("join_type", connectionType.id)
                .put("join_label", connectionType.title)
                .put("credit_total", quote.deviceTotal)
                .put("credit_monthly", quote.deviceMonthly)
                .put("plan_monthly", firstPlan.price)
                .put("after_plan_monthly", afterPlan.price)
                .put("addon_total", 0)
                .put(
                    "addons",
                    JSONArray().apply {
                        // The triple is destructured so each addon becomes an object with kind,
                        // name and amount keys.
                        addons.forEach { (type, label, price) ->
                            put(
                                JSONObject()
                                    .put("kind", type)
                                    .put("name", label)
                                    .put("amount", price)
                            )
                        }
                    }
                )
                .put("card_discount", quote.cardDiscount)
                .put("card_name", discountSettings.creditCard.title)
                .put("together_lines", discountSettings.togetherLines)
                .put("together_discount_first", quote.togetherDiscountFirst)
                .put("together_discount_after", quote.togetherDiscountAfter)
                .put("premium_plan_discount", discountSettings.premiumPlanDiscount)
                .put("premium_discount_first", quote.premiumDiscountFirst)
                .put("premium_discount_after", quote.premiumDiscountAfter)
                .put("carrier_bundle_id", discountSettings.carrierBundle.id)
                .put("carrier_bundle_name", discountSettings.carrierBundle.title)
                .put("carrier_bundle_discount_first", quote.carrierBundleDiscountFirst)
                .put("carrier_bundle_discount_after", quote.carrierBundleDiscountAfter)
                .put("selection_discount_first", quote.selectionDiscountFirst)
                .put("selection_discount_after", quote.selectionDiscountAfter)
                .put("monthly_total", quote.firstSixMonthly)
                .put("after_monthly_total", quote.afterSixMonthly)
                .put("support_lock_months", 6)
                .put("after_months", (months - 6).coerceAtLeast(0))
                .put("details", details)
            // The term fields are added only for a positive month count, which keeps the average
            // from dividing by zero. A negative average is clamped to 0. For example, a total of
            // 24000 over 12 months gives an average of 2000.
            if (months > 0) {
                body
                    .put("term_months", months)
                    .put("average_monthly_total", (quote.fullContractTotal / months).coerceAtLeast(0))
                    .put("grand_total", quote.fullContractTotal)
            }
            val response = postJson("/api/v1/public/phone-device-orders", body)
            // There is no number in the message if the reply has no "request" object, or if its id
            // is missing or not positive. optInt returns 0 when the key is absent, and takeIf
            // turns 0 into null.
            val requestId = response.optJSONObject("request")?.optInt("id")?.takeIf { it > 0 }
            if (requestId != null) "Заявка на консультацию #$requestId отправлена" else "Заявка на консультацию отправлена"
        }
    }

    suspend fun fetchPhoneSocial(deviceId: String, clientKey: String): PhoneSocialStats = withContext(Dispatchers.IO) {
        runCatching {
            val encodedDeviceId = Uri.encode(deviceId)
            val encodedClientKey = Uri.encode(clientKey)
            // The device id and client key are both passed through Uri.encode, so reserved
            // characters cannot alter the path or the query string.
            val connection = (URL("${getRuMobileApiBaseUrl()}/api/v1/public/mobicomb/phones/$encodedDeviceId/social?client_key=$encodedClientKey").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 5000
                readTimeout = 7000
                setRequestProperty("Accept", "application/json")
            }
            val status = connection.responseCode
            // A non-2xx response is read from the error stream. If the chosen stream is null, the
            // body becomes an empty string.
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.reader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            // Any failure here, including a non-2xx status or a body that is not JSON, is caught
            // by runCatching. The caller then receives the default stats object.
            if (status !in 200..299) error("HTTP $status")
            JSONObject(body).toPhoneSocialStats()
        }.getOrDefault(PhoneSocialStats())
    }

    /**
     * The RuMobilePhoneSocialPost instance is passed as the block that withContext runs on the IO
     * dispatcher. It receives rating, recommend, deviceId and clientKey in that order.
     */
    suspend fun submitPhoneSocial(deviceId: String, clientKey: String, rating: Int, recommend: Boolean): PhoneSocialStats =
        withContext(Dispatchers.IO, RuMobilePhoneSocialPost(rating, recommend, deviceId, clientKey))

    /**
     * This call blocks the calling thread and does not switch dispatchers itself. It throws
     * IllegalStateException through error() on any non-2xx status. submitConsultation calls it
     * inside its IO context.
     */
    internal fun postJson(path: String, body: JSONObject): JSONObject {
        val connection = (URL(getRuMobileApiBaseUrl() + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 7000
            readTimeout = 12000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            doInput = true
            doOutput = true
        }
        // The writer is closed by use before responseCode is read. This finishes sending the
        // request body before the client waits for the response.
        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
            writer.write(body.toString())
        }
        val status = connection.responseCode
        val responseBody = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.reader(Charsets.UTF_8)
            ?.use { it.readText() }
            .orEmpty()
        if (status !in 200..299) {
            // If the error body is not JSON, runCatching yields null. If the JSON has no "detail"
            // key, optString yields an empty string. In both cases the message falls back to
            // "HTTP" followed by the status code.
            val detail = runCatching { JSONObject(responseBody).optString("detail") }.getOrNull()
            error(if (detail.isNullOrBlank()) "HTTP $status" else detail)
        }
        // A blank success body, such as a 204 response, yields an empty JSONObject rather than a
        // parse exception.
        return if (responseBody.isBlank()) JSONObject() else JSONObject(responseBody)
    }
}
