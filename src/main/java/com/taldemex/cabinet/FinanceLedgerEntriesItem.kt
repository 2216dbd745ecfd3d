/*
 * Composes one row of the ledger-entry list by working on the Composer directly. It casts
 * items[index] to a JSONObject and keeps two handlers in composer slots. The edit handler passes
 * the entry and the shared form states to openEntryForEdit. The delete handler passes the entry,
 * the current object, preferences, owner key, unlocked-PIN and data states to deleteEntry. Both
 * handlers are drawn through ExpenseEntryRow, and each is rebuilt only when an input it checks
 * reports a change.
 */
package com.taldemex.cabinet

import android.content.SharedPreferences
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
import org.json.JSONObject

class FinanceLedgerEntriesItem(
    private val items: List<*>,
    private val onMessage: (String) -> Unit,
    private val current: JSONObject,
    private val unlockedPin: MutableState<String>,
    private val prefs: SharedPreferences,
    private val ownerKey: String,
    private val data: MutableState<JSONObject?>,
    private val editingEntryId: MutableIntState,
    private val incomeMode: MutableState<Boolean>,
    private val amount: MutableState<String>,
    private val note: MutableState<String>,
    private val spentOn: MutableState<String>,
    private val selectedCategoryId: MutableIntState,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 1 and 2 of changed say whether the caller already knows if itemScope changed;
        // only when they are 0 does this ask the composer, then records 0b0100 for changed or
        // 0b0010 for same.
        if ((changed and 0b0110) == 0) { dirty = changed or (if (composer.changed(itemScope)) 0b0100 else 0b0010) }
        // index is handled the same way in bits 4–5: 0b100000 when it changed and 0b010000 when it
        // did not.
        if ((changed and 0b110000) == 0) { dirty = dirty or (if (composer.changed(index)) 0b100000 else 0b010000) }
        // Nothing changed since the last composition: reuse the previous output
        if ((dirty and 0b10010011) == 0b10010010 && composer.skipping) {
            // Reached only when bits 1, 4 and 7 of dirty are set and bit 0 is clear. For example,
            // changed = 0b10000000 with both inputs unchanged gives dirty = 0b10010010, so the
            // previous row is reused.
            composer.skipToGroupEnd()
            return
        }
        // Tracing runs only while a trace is active and is paired with traceEventEnd; the early
        // return comes first, so no unmatched end is emitted.
        if (isTraceInProgress()) traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous>" +
                " (LazyDsl.kt:152)")
        // The cast throws ClassCastException if the list holds anything other than a JSONObject.
        val item = items[index] as JSONObject
        // Opens the row's group with a fixed key; endReplaceGroup at the end must close it.
        composer.startReplaceGroup(-1736448417)
        sourceInformation(composer, "C*4708@219197L27,4709@219261L22,4706@219108L197:MainActivity.kt#lodqiw")
        sourceInformationMarkerStart(composer, 1190914202, "CC(remember):MainActivity.kt#9igjgp")
        // Rebuilt only when onMessage or the item instance changes; the form states it captures
        // are not compared.
        val onEditInvalid = composer.changed(onMessage) or composer.changedInstance(item)
        // Slots are read in order, so the edit block must stay ahead of the delete block and
        // neither may become conditional.
        var onEditValue = composer.rememberedValue()
        if (onEditInvalid || onEditValue === Composer.Empty) {
            onEditValue = FinanceLedgerEntryEditClick(
                item,
                onMessage,
                editingEntryId,
                incomeMode,
                amount,
                note,
                spentOn,
                selectedCategoryId,
            )
            // Storing the handler here lets the next composition reuse it.
            composer.updateRememberedValue(onEditValue)
        }
        val onEdit = onEditValue as () -> Unit
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerStart(composer, 1190916245, "CC(remember):MainActivity.kt#9igjgp")
        // Checks all seven inputs the delete handler captures: current, prefs and item by
        // identity, and ownerKey and onMessage by equality. For the PIN and data states, the
        // holders are compared rather than their values, so a new PIN value alone does not rebuild
        // the handler.
        val onDeleteInvalid = composer.changedInstance(current) or composer.changed(unlockedPin) or
                composer.changedInstance(prefs) or composer.changed(ownerKey) or
                composer.changed(data) or composer.changed(onMessage) or
                composer.changedInstance(item)
        var onDeleteValue = composer.rememberedValue()
        if (onDeleteInvalid || onDeleteValue === Composer.Empty) {
            onDeleteValue = FinanceLedgerEntryDeleteClick(
                item,
                current,
                prefs,
                ownerKey,
                onMessage,
                unlockedPin,
                data,
            )
            composer.updateRememberedValue(onDeleteValue)
        }
        // The slot in this position only ever receives the FinanceLedgerEntryDeleteClick stored
        // above, so the cast holds.
        val onDelete = onDeleteValue as () -> Unit
        sourceInformationMarkerEnd(composer)
        // changed = 0 gives ExpenseEntryRow no hint, so it compares its arguments itself.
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
