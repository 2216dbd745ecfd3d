/*
 * Maps a list index to the key of the section item there.
 */
package com.taldemex.cabinet

class AdSectionsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
