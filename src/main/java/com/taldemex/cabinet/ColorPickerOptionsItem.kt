/*
 * Draws the colour option at a lazy-list index as a chip, selected when its second value matches
 * selected.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class ColorPickerOptionsItem(
    private val items: List<Pair<String, String>>,
    private val selected: String,
    private val onSelect: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        // Matching ignores case, so "ab" selects "AB"; the remembered click handler is rebuilt
        // only when onSelect or the option changes.
        ColorOptionChip(option.first, option.second, selected.equals(option.second, ignoreCase = true), remember(onSelect, option) { ColorPickerOptionClick(onSelect, option) })
    }
}
