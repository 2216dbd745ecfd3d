/*
 * Maps an index to the content type of items[index] through the given function.
 */
package com.taldemex.cabinet

class FinanceEntriesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
