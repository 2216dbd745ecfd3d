package com.taldemex.cabinet

import org.json.JSONObject

/**
 * Turns an index into the item key; duplicate keys across items are not allowed by the lazy list.
 */
class IptvAdminCategoriesKey(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    /**
     * The key function sees the item, so each key stays with its item when the list reorders.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
