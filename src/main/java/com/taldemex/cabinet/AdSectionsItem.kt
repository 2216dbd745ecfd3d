/*
 * Renders one section chip for each list index, where each item is a pair of section id and label.
 * After the skip check, the chip shows the pair's second value. It is selected when the pair's
 * first value equals the value adSectionValue reads from adSectionState. Its click handler is
 * remembered per pair and built with the section, composer-visibility and editing-post states.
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
import org.json.JSONObject

class AdSectionsItem(
    private val items: List<Any?>,
    private val adSectionState: MutableState<String>,
    private val showComposerState: MutableState<Boolean>,
    private val editingPostState: MutableState<JSONObject?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, flags: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var changed = flags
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
        // Only the Pair type is checked at runtime, because generic arguments are erased, so a
        // pair with non-String contents still passes this cast.
        val pair = items[index] as Pair<String, String>
        composer.startReplaceGroup(1256025229)
        sourceInformation(composer, "C*5519@264453L158,5519@264400L211:MainActivity.kt#lodqiw")
        val label = pair.second
        // For example, for the pair ("a", "All") the chip reads All and is selected only while
        // adSectionValue returns "a".
        val selected = adSectionValue(adSectionState) == pair.first
        sourceInformationMarkerStart(composer, -790765407, "CC(remember):MainActivity.kt#9igjgp")
        val invalid = composer.changed(pair)
        var remembered = composer.rememberedValue()
        // An equal pair on a later recomposition reuses the handler, while a different pair
        // rebuilds it.
        if (invalid || remembered === Composer.Empty) {
            remembered = AdSectionSelectClick(pair, adSectionState, showComposerState, editingPostState)
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = remembered as () -> Unit
        sourceInformationMarkerEnd(composer)
        AdCategoryChip(label, selected, onClick, composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
