/*
 * Deletes an expense category by its id and clears the selection when that category was selected,
 * returning the text to report.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import org.json.JSONObject

internal class FinanceCategoryDeleteRequest(
    private val token: String,
    private val cat: JSONObject,
    private val selectedCategoryId: MutableIntState,
) : suspend () -> String {
    override suspend fun invoke(): String {
        Spi4kaApi.deleteExpenseCategory(token, cat.optInt("id"))
        // Runs only after the delete call returned. For example, with 5 selected, deleting 5 sets
        // the selection to 0, while deleting 3 leaves 5.
        if (selectedCategoryId.intValue == cat.optInt("id")) selectedCategoryId.intValue = 0
        return "Категория удалена, суммы остались без категории"
    }
}
