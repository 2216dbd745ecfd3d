/*
 * Maps a list index to the key of the star value there.
 */
package com.taldemex.cabinet

class AdPostStarsKey(
    private val key: (Int) -> Any,
    private val items: List<Int>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
