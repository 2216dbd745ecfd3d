/*
 * Loads an existing entry into the shared form states, so that the form edits this entry instead
 * of creating a new one, then reports this through onMessage.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.math.abs
import org.json.JSONObject

internal class FinanceEntryEditClick(
    private val entry: JSONObject,
    private val onMessage: (String) -> Unit,
    private val editingEntryId: MutableIntState,
    private val incomeMode: MutableState<Boolean>,
    private val amount: MutableState<String>,
    private val note: MutableState<String>,
    private val spentOn: MutableState<String>,
    private val selectedCategoryId: MutableIntState
) : () -> Unit {
    override fun invoke() {
        editingEntryId.intValue = entry.optInt("id")
        val amountKrw = entry.optInt("amount_krw", 0)
        // A negative stored amount marks income. For example, amount_krw = -5000 sets incomeMode
        // to true and the amount field to "5000"; a missing amount gives 0 and expense mode.
        incomeMode.value = amountKrw < 0
        amount.value = abs(amountKrw).toString()
        note.value = entry.optString("note")
        // A blank or missing spent_on falls back to today's date.
        spentOn.value = entry.optString("spent_on").ifBlank { today() }
        selectedCategoryId.intValue = entry.optInt("category_id", 0)
        onMessage("Операция открыта для редактирования")
    }
}
