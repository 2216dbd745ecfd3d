/*
 * Wraps one option pair as a no-argument click callback that reports the option's value.
 */
package com.taldemex.cabinet

internal class ColorPickerOptionClick(
    private val onSelect: (String) -> Unit,
    private val option: Pair<String, String>,
) : Function0<Unit> {
    /**
     * Only the pair's second string is passed to onSelect; the first is not used here.
     */
    override fun invoke() = onSelect(option.second)
}
