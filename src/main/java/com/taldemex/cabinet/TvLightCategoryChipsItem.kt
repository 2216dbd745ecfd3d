/*
 * Draws one category chip for a lazy-list index by first mapping the index through items to a
 * position in categories. The chip label is the category's "title", or a fixed fallback when that
 * is blank. The chip is marked selected when its position equals categoryIndex.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import org.json.JSONObject

// Item content of a lazy list whose items are indices into the category list.
class TvLightCategoryChipsItem(
    private val items: List<Int>,
    private val categories: List<JSONObject>,
    private val categoryIndex: MutableIntState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val categoryPosition = items[index]
        Chip(
            categories[categoryPosition].optString("title").ifBlank { "Категория" },
            categoryPosition == categoryIndex.intValue,
            remember(categoryIndex, categoryPosition) {
                // The handler is remembered per categoryIndex holder and position, so
                // recomposition reuses it.
                TvLightCategorySelectClick(
                    categoryPosition,
                    categoryIndex
                )
            },
        )
    }
}
