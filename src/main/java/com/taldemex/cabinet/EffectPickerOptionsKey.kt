/*
 * Maps an effect option's list index to that option's key.
 */
package com.taldemex.cabinet

class EffectPickerOptionsKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
