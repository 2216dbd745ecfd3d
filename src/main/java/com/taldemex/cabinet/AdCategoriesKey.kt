/*
 * Maps a list position to the key computed for that position's item.
 */
package com.taldemex.cabinet

class AdCategoriesKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
