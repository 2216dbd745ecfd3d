/*
 * Renders one catalogue row as a composable that takes a lazy item scope and an index. It looks up
 * the device at that index and marks it selected when its id equals selectedId. It then passes the
 * device and the plan and connection data to PhoneDeviceCard.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class MobicombCatalogPhonesItem(
    private val items: List<PhoneDevice>,
    private val selectedId: String,
    private val months: Int,
    private val firstPlan: PhonePlan?,
    private val connectionType: ConnectionOption,
    private val onSelect: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val device = items[index]
        val isSelected = device.id == selectedId
        // Remembered per onSelect and device, so recomposition reuses the same click lambda until
        // either of them changes.
        val onClick = remember(onSelect, device) { { onSelect(device.id) } }
        PhoneDeviceCard(
            device,
            isSelected,
            months,
            firstPlan,
            connectionType,
            onClick
        )
    }
}
