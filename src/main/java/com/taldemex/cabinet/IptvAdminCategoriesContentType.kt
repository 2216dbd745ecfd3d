/*
 * Applies contentType to the JSONObject stored at the given index; an out-of-range index throws.
 */
package com.taldemex.cabinet

import org.json.JSONObject

class IptvAdminCategoriesContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
