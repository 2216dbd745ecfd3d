/*
 * Renders one category row per index and marks it selected when its "id" matches
 * selectedCategoryId. The select handler is remembered against onCategorySelect and the category,
 * so recompositions reuse one instance until either of them changes.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

class IptvAdminCategoriesItem(
    private val items: List<JSONObject>,
    private val selectedCategoryId: Int,
    private val onCategorySelect: (JSONObject) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val category = items[index]
        CategoryRow(
            category = category,
            selected = selectedCategoryId == category.optInt("id"),
            onSelect =
                remember(onCategorySelect, category) {
                    CategorySelectClick(onCategorySelect, category)
                },
        )
    }
}
