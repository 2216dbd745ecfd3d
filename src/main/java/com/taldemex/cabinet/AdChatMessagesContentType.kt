/*
 * Maps a list position to the content type that contentType returns for the item at that position.
 */
package com.taldemex.cabinet

class AdChatMessagesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
