/*
 * Maps a list index to the content type of the item at that index.
 */
package com.taldemex.cabinet

import org.json.JSONObject

class CsRequestsContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
