/*
 * Maps a list index to a key by applying key to that item.
 */
package com.taldemex.cabinet

class ColorPickerOptionsKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any> {
    /**
     * Index must lie within items, otherwise the lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
