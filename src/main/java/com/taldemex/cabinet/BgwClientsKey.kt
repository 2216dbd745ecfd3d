/*
 * Maps a list index to the key function's result for items[index]; bad indexes throw.
 */
package com.taldemex.cabinet

import org.json.JSONObject

class BgwClientsKey(private val key: (JSONObject) -> Any,private val items: List<JSONObject>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(
          item)
    }
}
