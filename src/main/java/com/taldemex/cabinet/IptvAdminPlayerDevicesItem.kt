/*
 * Composes one player-device row per index of a lazy list and skips early when both scope and
 * index are unchanged. The row is selected when the shared MutableIntState holds the device's id.
 * Its click handler is an IptvAdminPlayerDeviceSelectClick built from the device and that state,
 * remembered per device instance.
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

class IptvAdminPlayerDevicesItem(
    private val items: List<Any?>,
    private val selectedDeviceId: MutableIntState,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changedFlags: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Scope bits (mask 0b0110) come from the caller when set. Otherwise the composer is asked,
        // and 4 (changed) or 2 (same) is added.
        val itemChanged = if ((changedFlags and 0b0110) == 0) {
            changedFlags or if (composer.changed(itemScope)) 0b0100 else 2
        } else {
            changedFlags
        }
        // When the caller set the index bits, the else branch ORs itemChanged with itself, which
        // leaves the flags as given. Otherwise 32 or 16 is added. With changedFlags 0 and nothing
        // changed, the result is 2|16 = 18.
        val effectiveChanged = itemChanged or if ((changedFlags and 0b110000) == 0) {
            if (composer.changed(index)) 0b100000 else 0b010000
        } else {
            itemChanged
        }
        // The masks are 0x93 and 146. The row is skipped only when the scope and index bits read
        // unchanged, bit 0 is clear, bit 7 is set and the composer is skipping; 18 masks to 18, so
        // it does not skip.
        if ((effectiveChanged and 0b010010011) == 0b010010010 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, effectiveChanged, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // The cast throws if an item is not a JSONObject.
        val device = items[index] as JSONObject
        composer.startReplaceGroup(754963606)
        sourceInformation(composer, "C*1064@47356L94,1064@47297L153:NativeIptvAdminApp.kt#lodqiw")
        // Reading intValue during composition makes this row recompose when the selection changes.
        // A missing "id" reads as 0.
        val isSelected = selectedDeviceId.intValue == device.optInt("id")
        sourceInformationMarkerStart(composer, 439997490, "CC(remember):NativeIptvAdminApp.kt#9igjgp")
        // Only the device instance, compared by reference, decides whether the remembered handler
        // is rebuilt.
        val deviceChanged = composer.changedInstance(device)
        val remembered = composer.rememberedValue()
        val onSelect = if (deviceChanged || remembered === Composer.Empty) {
            IptvAdminPlayerDeviceSelectClick(device, selectedDeviceId).also { composer.updateRememberedValue(it) }
        } else {
            remembered
        }
        sourceInformationMarkerEnd(composer)
        PlayerRow(device, isSelected, onSelect as () -> Unit, composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
