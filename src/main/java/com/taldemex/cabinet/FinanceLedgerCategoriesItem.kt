/*
 * Draws one ledger category as a Chip showing its name, selected when its id matches the shared
 * selected-category state. Tapping the chip stores its id through
 * FinanceLedgerCategorySelectClick.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

import org.json.JSONObject

class FinanceLedgerCategoriesItem(
    private val items: List<JSONObject>,
    private val selectedCategoryIdState: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The click handler is remembered per item only, so if a different state object is passed
        // later, the handler keeps the one it was first built with.
        Chip(
            item.optString("name"),
            selectedCategoryId(selectedCategoryIdState) == item.optInt("id"),
            remember(item) {
                FinanceLedgerCategorySelectClick(item, selectedCategoryIdState)
            },
        )
    }
}
