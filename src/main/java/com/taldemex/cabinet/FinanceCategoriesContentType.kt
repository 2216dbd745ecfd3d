/*
 * Maps a list index to the content type of the element at that index.
 */
package com.taldemex.cabinet

class FinanceCategoriesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
