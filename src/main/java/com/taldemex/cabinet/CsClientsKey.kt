package com.taldemex.cabinet

import org.json.JSONObject

/**
 * Lazy-list key adapter for client rows. The key function receives the row's JSONObject.
 */
class CsClientsKey(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    /**
     * Maps a list position to the caller's key; index must be within items, otherwise items throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
