package com.taldemex.cabinet

import org.json.JSONObject

/**
 * Maps an index to the content type of that item; index must be within items.
 */
class IptvAdminTemplatesContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    /**
     * Calls contentType on every lookup, and nothing is cached between calls.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
