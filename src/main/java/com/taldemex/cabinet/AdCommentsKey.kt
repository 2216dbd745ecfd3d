package com.taldemex.cabinet

// Maps an item index to the key of the item at that position.
class AdCommentsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Backs the key argument of the comments LazyColumn's items call.
     */
    override fun invoke(i: Int): Any {
        // Throws if the index is outside the items list; the key comes from the item itself.
        return key(items[i])
    }
}
