package com.taldemex.cabinet

// Maps an item index to the content type of the item at that position.
class AdCommentsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Backs the contentType argument of the comments LazyColumn's items call.
     */
    override fun invoke(i: Int): Any? {
        // Throws if the index is outside the items list; the type comes from the item itself.
        return contentType(items[i])
    }
}
