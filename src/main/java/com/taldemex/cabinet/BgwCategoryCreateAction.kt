/*
 * Creates a category from the trimmed name field and replaces the category list with the one the
 * server returns, holding busy meanwhile and reporting through message.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class BgwCategoryCreateAction(
    private val api: BgwApi,
    private val token: String,
    private val categoryName: MutableState<String>,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val categories: MutableState<List<JSONObject>>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val name = categoryName.value.trim()
        // A blank name only sets a prompt; busy is not touched and no request is made.
        if (name.isBlank()) {
            message.value = "Введите категорию."
            return
        }
        busy.value = true
        try {
            val response = api.createCategory(token, name)
            // An answer without a "categories" array empties the shown list. The input is cleared
            // only after success, so a failed request keeps what was typed.
            categories.value = bgwObjects(response.optJSONArray("categories"))
            categoryName.value = ""
            message.value = "Категория создана."
        } catch (e: Exception) {
            message.value = e.message ?: "Ошибка категории"
        } finally {
            busy.value = false
        }
    }
}
