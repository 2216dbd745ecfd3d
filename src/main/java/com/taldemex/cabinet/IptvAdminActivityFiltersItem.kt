/*
 * Draws one filter chip for each index of a list of (value, label) pairs, as the body of a
 * lazy-list item. It first merges the caller's change flags with the composer's own checks on
 * scope and index, then skips the whole body when both are reported unchanged. Otherwise it
 * remembers a click lambda that passes the pair's first string to onFilter, and marks the chip
 * selected when filter equals that string.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class IptvAdminActivityFiltersItem(
    private val items: List<Pair<String, String>>,
    private val filter: String,
    private val onFilter: (String) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Mask 6 holds the change bits for scope. If the caller left them unset, the composer is
        // asked, and 4 (changed) or 2 (same) is recorded.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Mask 0x30 does the same for index: 32 means changed and 16 means same.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The body is skipped only when the bits under 0x93 equal exactly 146 (2|16|128) and the
        // composer allows skipping. For example, dirty 18 masks to 18, so the chip is still drawn.
        if (!((dirty and 0x93) == 146 && composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            val pair = items[index]
            composer.startReplaceGroup(-232324517)
            sourceInformation(
                composer,
                "C*1379@60530L24,1379@60460L94:NativeIptvAdminApp.kt#lodqiw",
            )
            sourceInformationMarkerStart(composer, -700228830, "CC(remember):NativeIptvAdminApp.kt#9igjgp")
            // The lambda is rebuilt only when onFilter or the pair changes, or on first use while
            // the slot still holds Composer.Empty. In every other case the same instance is handed
            // back, so the chip keeps a stable callback.
            val invalid = composer.changed(onFilter) or composer.changed(pair)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = { onFilter(pair.first) }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            // Each chip is 116 dp wide.
            NativeChip(
                label = pair.second,
                selected = filter == pair.first,
                modifier = Modifier.width(116.dp),
                onClick = onClick,
                composer = composer,
                changed = 384,
                default = 0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // The scope and index bits said unchanged, so the previous output of this group is
            // kept.
            composer.skipToGroupEnd()
        }
    }
}
