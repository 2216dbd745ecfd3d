/*
 * Immutable pairing of an integer index with a JSON object.
 */
package com.taldemex.cabinet

import org.json.JSONObject

internal data class IndexedJsonObject(val index: Int, val value: JSONObject)
