/*
 * Click handler that passes the entry to openEntryForEdit, which fills the form from it. It also
 * passes the message callback and the editing-id, income, amount, note, date and category states.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class FinanceLedgerEntryEditClick(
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
        openEntryForEdit(onMessage, editingEntryId, incomeMode, amount, note, spentOn, selectedCategoryId, entry)
    }
}
