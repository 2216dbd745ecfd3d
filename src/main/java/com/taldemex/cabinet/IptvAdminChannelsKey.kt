/*
 * Maps an index to the value the key function gives for that channel object.
 */
package com.taldemex.cabinet

import org.json.JSONObject

class IptvAdminChannelsKey(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
