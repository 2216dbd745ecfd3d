package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray

/**
 * Suspend function object that GETs path with token and parses the reply as a JSON array.
 */
internal class Spi4kaApiArrayRequest(
    private val path: String,
    private val token: String
) : suspend (CoroutineScope) -> JSONArray {
    /**
     * Whitespace-only replies also count as blank, so they yield an empty array rather than a
     * parse error.
     */
    override suspend fun invoke(scope: CoroutineScope): JSONArray {
        // An empty response is treated as an empty array
        val raw = Spi4kaApi.raw("GET", path, token, null).ifBlank { "[]" }
        // Any non-blank reply that is not a JSON array throws here.
        return JSONArray(raw)
    }
}
