/*
 * Composes one source row per index of a lazy list and gives it select, copy and open callbacks,
 * each of which passes the row's JSONObject to the matching outer handler. When the caller left
 * the change bits for scope and index unset, the composer fills them in. The body is skipped when
 * those bits match the 146 pattern while the composer is skipping. Each of the three callbacks
 * lives in its own remembered slot, read in a fixed order, and is rebuilt only when its handler or
 * the source instance changes.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import org.json.JSONObject

class IptvAdminClientSourcesItem(
    private val items: List<JSONObject>,
    private val selectedSourceId: Int,
    private val onSelect: (JSONObject) -> Unit,
    private val onCopy: (JSONObject) -> Unit,
    private val onOpen: (JSONObject) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Mask 6 covers the bits for scope. If they are unset, 4 is recorded when the composer
        // sees a new scope, and 2 otherwise.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Mask 0x30 does the same for index: 32 means changed and 16 means unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skipping needs the bits under 0x93 to equal exactly 146. For example, dirty 18 (2|16)
        // masks to 18, so the row is still composed.
        if (!((dirty and 0x93) == 146 && composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            // items[index] throws if the index is outside the list.
            val source = items[index]
            composer.startReplaceGroup(-1006792374)
            sourceInformation(
                composer,
                "C*1486@64688L20,1487@64739L18,1488@64788L18,1483@64538L286:NativeIptvAdminApp.kt#lodqiw",
            )
            // optInt yields 0 for a missing "id", so such a row is selected only while
            // selectedSourceId is 0.
            val selected = selectedSourceId == source.optInt("id")

            sourceInformationMarkerStart(composer, -1695040625, "CC(remember):NativeIptvAdminApp.kt#9igjgp")
            // changedInstance compares the source by reference, so a new JSONObject with the same
            // content still rebuilds the lambda.
            val selectInvalid = composer.changed(onSelect) or composer.changedInstance(source)
            var rememberedSelect = composer.rememberedValue()
            if (selectInvalid || rememberedSelect === Composer.Empty) {
                rememberedSelect = { onSelect(source) }
                composer.updateRememberedValue(rememberedSelect)
            }
            @Suppress("UNCHECKED_CAST")
            val selectClick = rememberedSelect as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -1695038995, "CC(remember):NativeIptvAdminApp.kt#9igjgp")
            // The three remember blocks must run in this same order on every pass, because
            // rememberedValue reads slots in sequence. Reordering them would hand one callback's
            // stored lambda to another.
            val copyInvalid = composer.changed(onCopy) or composer.changedInstance(source)
            var rememberedCopy = composer.rememberedValue()
            if (copyInvalid || rememberedCopy === Composer.Empty) {
                rememberedCopy = { onCopy(source) }
                composer.updateRememberedValue(rememberedCopy)
            }
            @Suppress("UNCHECKED_CAST")
            val copyClick = rememberedCopy as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -1695037427, "CC(remember):NativeIptvAdminApp.kt#9igjgp")
            // The open lambda follows the same rule: it is rebuilt for a new onOpen or a new
            // source instance.
            val openInvalid = composer.changed(onOpen) or composer.changedInstance(source)
            var rememberedOpen = composer.rememberedValue()
            if (openInvalid || rememberedOpen === Composer.Empty) {
                rememberedOpen = { onOpen(source) }
                composer.updateRememberedValue(rememberedOpen)
            }
            @Suppress("UNCHECKED_CAST")
            val openClick = rememberedOpen as () -> Unit
            sourceInformationMarkerEnd(composer)

            SourceRow(
                source = source,
                selected = selected,
                onSelect = selectClick,
                onCopy = copyClick,
                onOpen = openClick,
                composer = composer,
                changed = 0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipped: the composer keeps the row it produced last time.
            composer.skipToGroupEnd()
        }
    }
}
