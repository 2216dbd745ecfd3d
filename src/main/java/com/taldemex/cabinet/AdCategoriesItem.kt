/*
 * Renders one category chip for each list index in a lazy list, and marks the chip selected when
 * its category matches the shared selected-category state. Each call first reads the change flags
 * to decide whether it can skip. It then looks up the category string, reuses or rebuilds a
 * remembered click handler, and passes the label, the selection and the handler to AdCategoryChip.
 * The group, marker and trace calls come in pairs and must keep the same order.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class AdCategoriesItem(
    private val items: List<Any?>,
    private val selectedCategoryState: MutableState<String>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, flags: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var changed = flags
        // Scope uses bits 1-2 of the flags. When the caller left them at zero, the composer is
        // asked, and 0b0100 (changed) or 0b0010 (same) is filled in.
        if ((changed and 0b0110) == 0) {
            changed = changed or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        if ((changed and 0b110000) == 0) {
            changed = changed or if (composer.changed(index)) 0b0010_0000 else 0b0001_0000
        }
        // Neither scope nor index changed: keep the previous composition
        if ((changed and 0b1001_0011) == 0b1001_0010 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(-632812321, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        // Throws if the index is out of range or the item is not a String.
        val category = items[index] as String
        composer.startReplaceGroup(1487734300)
        sourceInformation(composer, "C*5576@266486L75,5576@266431L130:MainActivity.kt#lodqiw")
        val selected = selectedCategoryValue(selectedCategoryState) == category
        sourceInformationMarkerStart(composer, -2030216848, "CC(remember):MainActivity.kt#9igjgp")
        val invalid = composer.changed(category)
        var remembered = composer.rememberedValue()
        // The handler is rebuilt only when the category changes, so each category keeps one
        // handler instance across recompositions.
        if (invalid || remembered === Composer.Empty) {
            remembered = AdCategorySelectClick(category, selectedCategoryState)
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = remembered as () -> Unit
        sourceInformationMarkerEnd(composer)
        AdCategoryChip(category, selected, onClick, composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
