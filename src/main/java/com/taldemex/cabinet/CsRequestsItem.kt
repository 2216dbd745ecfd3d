/*
 * Renders one row of a lazy request list, drawing CsRequestRow for items[index] and marking it
 * selected when its id equals selectedRequestId. It merges the caller's change flags with its own
 * checks of scope and index. When nothing changed and the composer allows skipping, it skips to
 * the group end; otherwise it emits the row inside a replace group, with trace events only while
 * tracing is on.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import org.json.JSONObject

class CsRequestsItem(
    private val items: List<JSONObject>,
    private val selectedRequestId: Int,
    private val onSelect: (JSONObject) -> Unit,
    private val onDelete: (JSONObject) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // A zero in bits 0x6 means the caller gave no state for scope, so the composer compares
        // it, adding 0x4 if changed and 0x2 if not. Bits 0x30 do the same for index, using 0x20
        // and 0x10.
        if (changed and 0x6 == 0) {
            dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // Skip the row when its inputs are unchanged and the composer allows skipping.
        if (dirty and 0x93 != 0x92 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            val request = items[index]
            composer.startReplaceGroup(761652418)
            sourceInformation(composer, "C*709@33428L76:NativeClientsServicesApp.kt#lodqiw")
            // optInt gives 0 for a missing id, so such a row counts as selected when
            // selectedRequestId is 0.
            CsRequestRow(request, request.optInt("id") == selectedRequestId, onSelect, onDelete, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Reached only with bit 0x80 already set in changed, since the checks above add just
            // 0x2, 0x4, 0x10 or 0x20. For example, changed = 0x80 with both inputs unchanged gives
            // dirty = 0x92, and the row is skipped.
            composer.skipToGroupEnd()
        }
    }
}
