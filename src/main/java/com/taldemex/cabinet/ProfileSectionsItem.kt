/*
 * Draws one tab chip for a lazy list row. The row index picks a tab name from items, and the chip
 * counts as selected when meTab holds exactly that name. Its click handler is a
 * ProfileSectionSelectClick built from the tab and meTab, and it is stored in the composition for
 * that tab. The same meTab state is read for selection and passed to every row's handler.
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

class ProfileSectionsItem :
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(scope: LazyItemScope, i: Int, composer: Composer, changed: Int) {
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Bits 0x6 of changed describe scope and bits 0x30 describe the index. When the caller
        // left them zero, the composer is asked, and 0x4 or 0x20 records a change while 0x2 or
        // 0x10 records none.
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(i)) 0x20 else 0x10
        }
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        // Any entry that is not a String fails this cast with ClassCastException.
        val tab = items[i] as String
        composer.startReplaceGroup(1018701417)
        sourceInformation(composer, "C*8406@405707L15,8406@405683L39:MainActivity.kt#lodqiw")
        val selected = meTab.value == tab
        sourceInformationMarkerStart(composer, -2045347902, "CC(remember):MainActivity.kt#9igjgp")
        // The stored handler is rebuilt when the tab in this slot differs from the last
        // composition or nothing was stored yet, so a reused slot never clicks an old tab.
        val invalid = composer.changed(tab)
        val value = composer.rememberedValue()
        val remembered = if (invalid or (value === Composer.Companion.Empty)) {
            val tabClick: Any = ProfileSectionSelectClick(tab, meTab)
            composer.updateRememberedValue(tabClick)
            tabClick
        } else {
            value
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = remembered as Function0<Unit>
        sourceInformationMarkerEnd(composer)
        Chip(tab, selected, onClick, composer, 0x0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }

    private val meTab: MutableState<String>
    private val items: List<*>

    constructor(items: List<*>, meTab: MutableState<String>) {
        this.items = items
        this.meTab = meTab
    }
}
