/*
 * Maps a list index to its item's content type through the given function.
 */
package com.taldemex.cabinet

class ServicesScreenRequestsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
