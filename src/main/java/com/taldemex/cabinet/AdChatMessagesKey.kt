/*
 * Maps a list position to the key that key returns for the item at that position.
 */
package com.taldemex.cabinet

class AdChatMessagesKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
