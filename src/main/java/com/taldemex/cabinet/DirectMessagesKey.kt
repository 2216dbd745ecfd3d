/*
 * Maps a list index to the stable key of that item.
 */
package com.taldemex.cabinet

class DirectMessagesKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
