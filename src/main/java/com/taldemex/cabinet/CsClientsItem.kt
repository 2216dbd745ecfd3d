package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import org.json.JSONObject

/**
 * Row content for the client list, drawing one client row per index.
 */
class CsClientsItem(
    private val items: List<JSONObject>,
    private val selectedClientId: Int,
    private val onSelect: (JSONObject) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // dirty starts from the caller's bits and gains the bits this call works out for scope and
        // index.
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Bits 0x6 hold the scope's change state; when the caller left them as zero, the composer
        // is asked and 0x4 or 0x2 is recorded.
        if (changed and 0x6 == 0) {
            dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if (changed and 0x30 == 0) {
            // Bits 0x30 do the same for index: 0x20 when it changed, 0x10 when it is known
            // unchanged.
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // Skip the row when its inputs are unchanged and the composer allows skipping.
        if (dirty and 0x93 != 0x92 || !composer.skipping) {
            // Trace start and end are only emitted inside this branch and must stay paired.
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // The row is read by index at each recomposition, so items must not shrink below the
            // lazy list's item count.
            val client = items[index]
            // This replace group wraps the row call, so endReplaceGroup must follow it on every
            // path.
            composer.startReplaceGroup(890097025)
            sourceInformation(composer, "C*986@45880L64:NativeClientsServicesApp.kt#lodqiw")
            // A row counts as selected when its "id" equals selectedClientId; optInt yields 0 for
            // a missing id, so 0 would select rows without one.
            CsClientRow(client, client.optInt("id") == selectedClientId, onSelect, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping jumps past the whole group, so the row keeps its previous content without
            // reading items.
            composer.skipToGroupEnd()
        }
    }
}
