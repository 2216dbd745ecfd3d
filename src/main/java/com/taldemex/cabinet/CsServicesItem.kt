/*
 * Renders one row of a lazy service list, drawing CsServiceRow for items[index] and marking it
 * selected when its id matches selectedServiceId. The caller's change flags are completed by
 * asking the composer about scope and index. When both are known unchanged and skipping is
 * allowed, the row is skipped; otherwise it is emitted inside a replace group, with trace events
 * only while tracing is active.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import org.json.JSONObject

class CsServicesItem(
    private val items: List<JSONObject>,
    private val selectedServiceId: Int,
    private val onSelect: (Int) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Compose change flags: scope in bits 1-2, index in bits 4-5
        var dirty = changed
        // The composer is asked only when the caller left these bits at zero; its answer is
        // recorded as changed or unchanged.
        if (changed and 0b110 == 0) {
            dirty =
                dirty or (if (composer.changed(scope)) 0b0100 else 0b0010)
        }
        if (changed and 0b00110000 == 0) {
            dirty =
                dirty or (if (composer.changed(index)) 0b00100000 else 0b00010000)
        }
        // Skips only when both parameters are known unchanged (bits 0b10 and 0b10000 set, bit 0
        // clear) and the composer allows skipping; otherwise the row is recomposed.
        if (dirty and 0b10010011 == 0b10010010 && composer.skipping) {
            // Bit 0x80 is never added in this method, so it must arrive set in changed. For
            // example, changed = 0x80 with scope and index unchanged gives dirty = 0x92, which
            // passes the test.
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            val service = items[index]
            composer.startReplaceGroup(-1733696364)
            sourceInformation(composer, "C*1054@48836L66:NativeClientsServicesApp.kt#lodqiw")
            // onSelect is passed through unchanged. A row without an id reads as 0 and counts as
            // selected only when selectedServiceId is 0.
            CsServiceRow(service, service.optInt("id") == selectedServiceId, onSelect, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}
