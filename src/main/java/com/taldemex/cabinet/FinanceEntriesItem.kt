/*
 * Composes one row of a lazy finance-entry list by working on the Composer directly rather than as
 * an @Composable function. It casts items[index] to a JSONObject and keeps an edit handler
 * (FinanceEntryEditClick) and a delete handler (FinanceEntryDeleteClick) in composer slots. It
 * then passes both handlers and the item to ExpenseEntryRow. The edit handler fills the shared
 * form states from the entry, and the delete handler launches the removal on the given scope.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class FinanceEntriesItem(
    private val items: List<*>,
    private val onMessage: (String) -> Unit,
    private val scope: CoroutineScope,
    private val reload: () -> Unit,
    private val token: String,
    private val editingEntryId: MutableIntState,
    private val incomeMode: MutableState<Boolean>,
    private val amount: MutableState<String>,
    private val note: MutableState<String>,
    private val spentOn: MutableState<String>,
    private val selectedCategoryId: MutableIntState,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // changed holds two-bit fields, one per parameter, saying what the caller already knows:
        // bits 1–2 for itemScope and bits 4–5 for index. A zero field means unknown, so the
        // composer is asked instead.
        var dirty = changed
        if ((changed and 0b0110) == 0) { dirty = changed or (if (composer.changed(itemScope)) 0b0100 else 0b0010) }
        // When the caller gives no answer for index, 0b100000 is recorded if index differs from
        // the last composition and 0b010000 if it is equal.
        if ((changed and 0b110000) == 0) { dirty = dirty or (if (composer.changed(index)) 0b100000 else 0b010000) }
        // Nothing changed since the last composition: reuse the previous output
        if ((dirty and 0b10010011) == 0b10010010 && composer.skipping) {
            // Reached only when bits 1, 4 and 7 of dirty are set, bit 0 is clear and the composer
            // allows skipping. For example, changed = 0 with both inputs unchanged gives dirty =
            // 0b010010, which lacks bit 7, so the row is composed again.
            composer.skipToGroupEnd()
            return
        }
        // Opens a trace section only while tracing runs, paired with traceEventEnd at the end; the
        // early return comes before it, so no unmatched end is emitted.
        if (isTraceInProgress()) traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous>" +
                " (LazyDsl.kt:152)")
        // The cast throws ClassCastException if the list holds anything other than a JSONObject.
        val item = items[index] as JSONObject
        // Wraps the row's slots in a group with a fixed key; it must be closed by endReplaceGroup
        // before the method returns.
        composer.startReplaceGroup(786182540)
        sourceInformation(composer, "C*5242@251905L597,5252@252539L341,5240@251816L1086:MainActivity.kt#lodqiw")
        sourceInformationMarkerStart(composer, 25363086, "CC(remember):MainActivity.kt#9igjgp")
        // The edit handler is rebuilt only when the item instance or onMessage changes, or when
        // the slot is still empty. The form states it captures are not compared, so a stored
        // handler keeps writing to the states it was built with.
        val onEditInvalid = composer.changedInstance(item) or composer.changed(onMessage)
        // rememberedValue reads the next slot in order, so the two remember blocks must keep their
        // order and must not become conditional, or each would read the other's handler.
        var onEditValue = composer.rememberedValue()
        if (onEditInvalid || onEditValue === Composer.Empty) {
            onEditValue = FinanceEntryEditClick(
                item,
                onMessage,
                editingEntryId,
                incomeMode,
                amount,
                note,
                spentOn,
                selectedCategoryId,
            )
            // Storing the new handler in the slot is what lets the next composition reuse it.
            composer.updateRememberedValue(onEditValue)
        }
        // The slot in this position only ever receives the FinanceEntryEditClick stored above, so
        // the cast holds.
        val onEdit = onEditValue as () -> Unit
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerStart(composer, 25383118, "CC(remember):MainActivity.kt#9igjgp")
        // The delete handler is rebuilt when scope or item changes by identity, or when onMessage,
        // reload or token changes by equality.
        val onDeleteInvalid = composer.changedInstance(scope) or composer.changed(onMessage) or
                composer.changed(reload) or composer.changed(token) or
                composer.changedInstance(item)
        var onDeleteValue = composer.rememberedValue()
        if (onDeleteInvalid || onDeleteValue === Composer.Empty) {
            onDeleteValue = FinanceEntryDeleteClick(
                scope,
                onMessage,
                reload,
                token,
                item,
            )
            composer.updateRememberedValue(onDeleteValue)
        }
        val onDelete = onDeleteValue as () -> Unit
        sourceInformationMarkerEnd(composer)
        // changed = 0 gives ExpenseEntryRow no hint about its arguments, so it compares them
        // itself.
        ExpenseEntryRow(
            item = item,
            onEdit = onEdit,
            onDelete = onDelete,
            composer = composer,
            changed = 0,
        )
        // Closes the group opened before the item was read.
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
