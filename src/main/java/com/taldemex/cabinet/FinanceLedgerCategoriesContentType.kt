/*
 * Maps an index to the content type of the JSON category at items[index] through the given
 * function.
 */
package com.taldemex.cabinet

import org.json.JSONObject

class FinanceLedgerCategoriesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
