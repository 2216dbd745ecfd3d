/*
 * Click handler that writes the category's id into the selected-category state; a missing or
 * non-numeric id writes 0.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import org.json.JSONObject

internal class FinanceLedgerCategorySelectClick(
    private val cat: JSONObject,
    private val selectedCategoryId: MutableIntState
) : () -> Unit {
    override fun invoke() {
        selectedCategoryId.value = cat.optInt("id")
    }
}
