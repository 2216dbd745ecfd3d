/*
 * Click handler that passes its fixed effect name to onSelect.
 */
package com.taldemex.cabinet

internal class EffectPickerOptionClick(
    private val onSelect: (String) -> Unit,
    private val effect: String
) : () -> Unit {
    override fun invoke() {
        onSelect(effect)
    }
}
