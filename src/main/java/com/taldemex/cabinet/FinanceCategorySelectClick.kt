/*
 * Click handler that stores the category's id as the selected one; an item without an id sets the
 * selection to 0.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import org.json.JSONObject

internal class FinanceCategorySelectClick(
    private val cat: JSONObject,
    private val selectedCategoryId: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        selectedCategoryId.intValue = cat.optInt("id")
    }
}
