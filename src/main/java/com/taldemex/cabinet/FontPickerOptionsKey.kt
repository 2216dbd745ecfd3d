/*
 * Maps a list index to the key that the key function computes for items[index].
 */
package com.taldemex.cabinet

class FontPickerOptionsKey(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
