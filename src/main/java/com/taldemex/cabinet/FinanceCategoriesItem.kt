/*
 * Renders one category chip of a lazy list. The chip shows the item's name and is selected when
 * its id equals what calculatorSelectedCategory returns for selectedCategoryId. A click handler is
 * remembered per item, so clicking stores that id. The method first settles change flags for scope
 * and index and skips when allowed. Otherwise it builds the chip inside a replace group, with
 * trace events only while tracing is active.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import org.json.JSONObject

class FinanceCategoriesItem(
    private val items: List<*>,
    private val selectedCategoryId: MutableIntState,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // dirty still equals changed at this point, so starting from changed gives the same
        // result.
        if ((changed and 0b0110) == 0) { dirty = changed or (if (composer.changed(itemScope)) 0b0100 else 0b0010) }
        if ((changed and 0b110000) == 0) { dirty = dirty or (if (composer.changed(index)) 0b100000 else 0b010000) }
        // Nothing changed since the last composition: reuse the previous output
        if ((dirty and 0b10010011) == 0b10010010 && composer.skipping) {
            // For example, changed = 0x80 with both inputs unchanged gives 0x92 and lands here;
            // bit 0x80 can only come from the caller.
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous>" +
                " (LazyDsl.kt:152)")
        // The list is untyped, so this cast throws ClassCastException for any element that is not
        // a JSONObject.
        val item = items[index] as JSONObject
        composer.startReplaceGroup(-1516821173)
        sourceInformation(composer, "C*5136@246453L85,5136@246385L153:MainActivity.kt#lodqiw")
        val name = item.optString("name")
        val selected = calculatorSelectedCategory(selectedCategoryId) == item.optInt("id")
        sourceInformationMarkerStart(composer, -741664268, "CC(remember):MainActivity.kt#9igjgp")
        // changedInstance compares by identity. A new JSONObject for the same category therefore
        // builds a fresh handler, while the same object reuses the remembered one across
        // recompositions.
        val onClickInvalid = composer.changedInstance(item)
        var onClickValue = composer.rememberedValue()
        // Composer.Empty marks a slot with nothing remembered yet, as on the first composition of
        // this row.
        if (onClickInvalid || onClickValue === Composer.Empty) {
            onClickValue = FinanceCategorySelectClick(
                item,
                selectedCategoryId,
            )
            composer.updateRememberedValue(onClickValue)
        }
        val onClick = onClickValue as () -> Unit
        sourceInformationMarkerEnd(composer)
        // changed = 0 leaves the chip to check its own inputs.
        Chip(
            name = name,
            selected = selected,
            onClick = onClick,
            composer = composer,
            changed = 0,
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
