/*
 * Turns an index into the key of the item at that index, for a keyed lazy list.
 */
package com.taldemex.cabinet

import org.json.JSONObject

class CsRequestsKey(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
