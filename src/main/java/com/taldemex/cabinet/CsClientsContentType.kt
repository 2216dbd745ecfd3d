package com.taldemex.cabinet

import org.json.JSONObject

/**
 * Index-to-content-type adapter for the client list's lazy items.
 */
class CsClientsContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    /**
     * Delegates by position to the caller's content type; an out-of-range index throws from the
     * list lookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
