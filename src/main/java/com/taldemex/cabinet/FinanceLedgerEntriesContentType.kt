/*
 * Maps an index to the content type of items[index] through the given function.
 */
package com.taldemex.cabinet

class FinanceLedgerEntriesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
