package com.taldemex.cabinet

// Maps a list index to the key of the item at that index.
class VpnAdminClientsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if the index is outside the list; the caller passes only
     * indices below items.size.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
