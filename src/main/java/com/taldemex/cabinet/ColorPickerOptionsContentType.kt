/*
 * Maps a list index to that item's content type via the supplied function.
 */
package com.taldemex.cabinet

class ColorPickerOptionsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    /**
     * Index must lie within items, otherwise the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
