/*
 * Maps a lazy-list index to the content type of that item.
 */
package com.taldemex.cabinet

class AdFeedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
