/*
 * Maps a list index to the content type of the star value there.
 */
package com.taldemex.cabinet

class AdPostStarsContentType(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
