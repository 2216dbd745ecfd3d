/*
 * Sends one PATCH for the category in row and replaces the list with the server's answer, holding
 * busy meanwhile.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Saves a category's active flag and shifted display order, then shows the returned category list.
 */
internal class BgwCategoryUpdateAction(
    private val active: Boolean,
    private val row: JSONObject,
    private val orderDelta: Int,
    private val api: BgwApi,
    private val token: String,
    private val busy: MutableState<Boolean>,
    private val categories: MutableState<List<JSONObject>>,
    private val message: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            val body = JSONObject()
                .put("is_active", active)
                .put("display_order", row.optInt("display_order", 100) + orderDelta)
            // optInt gives 0 for a row with no "id", so that request targets id 0.
            val json = api.patchCategory(token, row.optInt("id"), body)
            // A missing "categories" array in the answer empties the list.
            categories.value = bgwObjects(json.optJSONArray("categories"))
            message.value = "Категория обновлена."
        } catch (e: Exception) {
            message.value = e.message ?: "Ошибка категории"
        } finally {
            busy.value = false
        }
    }
}
