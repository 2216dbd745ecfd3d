/*
 * Click action that passes the option pair's first element to onSelect.
 */
package com.taldemex.cabinet

internal class FrameStylePickerOptionClick(
    private val onSelect: (String) -> Unit,
    private val option: Pair<String, String>,
) : () -> Unit {
    override fun invoke() {
        onSelect(option.first)
    }
}
