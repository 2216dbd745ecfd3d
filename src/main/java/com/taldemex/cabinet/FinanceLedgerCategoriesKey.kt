/*
 * Maps an index to the key of the JSON category at items[index] through the given function.
 */
package com.taldemex.cabinet

import org.json.JSONObject

class FinanceLedgerCategoriesKey(
    private val key: (Any?) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
