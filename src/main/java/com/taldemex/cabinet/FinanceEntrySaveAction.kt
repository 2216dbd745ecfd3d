/*
 * Saves the form through apiRun, either as a new entry or, when an entry is being edited, as an
 * update to that entry. It reads the shared form states, calls the matching API, then clears the
 * form and leaves edit mode. It returns a message naming what was saved.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FinanceEntrySaveAction(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val amount: MutableState<String>,
    private val incomeMode: MutableState<Boolean>,
    private val editingEntryId: MutableIntState,
    private val selectedCategoryId: MutableIntState,
    private val spentOn: MutableState<String>,
    private val note: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // For example, "1200" in income mode becomes -1200, and text that does not parse as an Int
        // becomes 0.
        apiRun(onMessage, reload) {
            // Income is stored as a negative amount
            val minor = (amount.value.toIntOrNull() ?: 0) * if (incomeMode.value) -1 else 1
            // An id above 0 means edit mode; the reset below writes 0, so the next save after this
            // one creates a new entry.
            val editing = editingEntryId.intValue > 0
            // A category id of 0 or below is sent as null.
            val categoryId =
                selectedCategoryId.intValue.takeIf { it > 0 }
            // A blank date falls back to today.
            val date =
                spentOn.value.ifBlank { today() }
            if (editing) {
                Spi4kaApi.updateExpenseEntry(
                    token,
                    editingEntryId.intValue,
                    categoryId,
                    minor,
                    date,
                    note.value,
                )
            } else {
                Spi4kaApi.expenseEntry(token, categoryId, minor, date, note.value)
            }
            // These resets run only after the API call returns; if the call throws, the form keeps
            // what was typed.
            amount.value = ""
            note.value = ""
            spentOn.value = today()
            editingEntryId.intValue = 0
            // editing was read before the reset, so the message still tells an update from a new
            // entry; incomeMode is not reset, so it still describes the saved entry.
            when {
                editing -> "Изменения применены"
                incomeMode.value -> "Доход сохранен"
                else -> "Расход сохранен"
            }
        }
    }
}
