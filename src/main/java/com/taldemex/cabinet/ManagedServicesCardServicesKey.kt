/*
 * Maps a list index to the key the given function computes for that item.
 */
package com.taldemex.cabinet

class ManagedServicesCardServicesKey(
    private val key: ((Any?) -> Any),
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
