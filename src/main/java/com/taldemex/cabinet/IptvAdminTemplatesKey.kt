package com.taldemex.cabinet

import org.json.JSONObject

/**
 * Maps an index to the key of that item; keys must be unique within items for the lazy list.
 */
class IptvAdminTemplatesKey(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    /**
     * Duplicate keys make the lazy list throw, and an out-of-range index throws too.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
