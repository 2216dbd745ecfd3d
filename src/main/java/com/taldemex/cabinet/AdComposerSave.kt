/*
 * Sends the ad composer's current field values to the server, either as an update of an existing
 * publication or as a new one, and reports the outcome through callbacks. The constructor keeps
 * the Compose MutableState holders rather than their values, so invoke reads whatever the fields
 * hold when it runs. Fonts fall back to "system" unless VIP styling is allowed, while the other
 * style fields pass through unchanged. On success the message callback runs before onSaved gets
 * the server's JSON; on any exception only the message callback runs.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Implements the suspend function type so an instance can serve as a coroutine body; the scope
 * argument is not used.
 */
internal class AdComposerSave(private val editing: Boolean, private val token: String, private val post: JSONObject?, private val canUseVipStyle: Boolean, private val onMessage: (String) -> Unit, private val onSaved: (JSONObject) -> Unit, private val title: MutableState<String>, private val category: MutableState<String>, private val price: MutableState<String>, private val description: MutableState<String>, private val phone: MutableState<String>, private val addressText: MutableState<String>, private val mapQuery: MutableState<String>, private val titleEffect: MutableState<String>, private val categoryEffect: MutableState<String>, private val titleFont: MutableState<String>, private val descriptionFont: MutableState<String>, private val inlineFont: MutableState<String>, private val titleColor: MutableState<String>, private val categoryColor: MutableState<String>, private val descriptionColor: MutableState<String>, private val containerColor: MutableState<String>, private val containerAlpha: MutableState<Float>, private val containerEffect: MutableState<String>, private val inlineTarget: MutableState<String>, private val inlineEffect: MutableState<String>, private val inlineColor: MutableState<String>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Blank or non-numeric input such as "12a" is sent as price 0 instead of failing.
            val priceValue = price.value.toIntOrNull() ?: 0
            val titleFontValue = if (canUseVipStyle) titleFont.value else "system"
            val descriptionFontValue = if (canUseVipStyle) descriptionFont.value else "system"
            val inlineFontValue = if (canUseVipStyle) inlineFont.value else "system"
            // Converting to Int drops the fraction, so 37.9 is sent as 37.
            val containerAlphaValue = containerAlpha.value.toInt()
            val result = if (editing) {
                // Editing needs a non-null post, whose "id" picks the publication to update.
                Spi4kaApi.updateAdPublication(token, post!!.optInt("id"), title.value, category.value, priceValue, description.value, phone.value, addressText.value, mapQuery.value, titleEffect.value, categoryEffect.value, titleFontValue, descriptionFontValue, inlineFontValue, titleColor.value, categoryColor.value, descriptionColor.value, containerColor.value, containerAlphaValue, containerEffect.value, inlineTarget.value, inlineEffect.value, inlineColor.value)
            } else {
                Spi4kaApi.createAdPublication(token, title.value, category.value, priceValue, description.value, phone.value, addressText.value, mapQuery.value, titleEffect.value, categoryEffect.value, titleFontValue, descriptionFontValue, inlineFontValue, titleColor.value, categoryColor.value, descriptionColor.value, containerColor.value, containerAlphaValue, containerEffect.value, inlineTarget.value, inlineEffect.value, inlineColor.value)
            }
            onMessage(if (editing) "Публикация обновлена" else "Публикация создана")
            onSaved(result)
        } catch (e: Exception) {
            // Any failure, including a server error, shows its message, or fixed text if it has
            // none.
            onMessage(e.message ?: "Не удалось сохранить публикацию")
        }
    }
}
