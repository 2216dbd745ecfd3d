package com.taldemex.cabinet

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Lazy-list item content that draws one category chip. Each instance holds one targetCategoryId,
 * so a new selection needs a new instance.
 */
class IptvAdminTargetCategoriesItem(
    private val items: List<JSONObject>,
    private val targetCategoryId: Int,
    private val onTargetCategory: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val category = items[index]
        // The chip shows the category "name" and is marked selected when its "id" equals
        // targetCategoryId; a missing id reads as 0.
        NativeChip(
            nativeText(category, "name"),
            targetCategoryId == category.optInt("id"),
            Modifier.width(132.dp),
            remember(onTargetCategory, category) {
                // Remembered per handler and category, so the click object keeps its identity
                // across recompositions.
                IptvAdminTargetCategoryClick(onTargetCategory, category)
            },
        )
    }
}
