/*
 * Maps an effect option's list index to that option's content type.
 */
package com.taldemex.cabinet

class EffectPickerOptionsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
