/*
 * Turns an index into items[index] and returns contentType for it; out-of-range indexes throw.
 */
package com.taldemex.cabinet

import org.json.JSONObject

class BgwClientsContentType(private val contentType: (JSONObject) -> Any?,private val items: List<JSONObject>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(
          item)
    }
}
