/*
 * Runs one call through Spi4kaApi.raw with the given method, path, optional token and optional
 * body, and returns the reply parsed as a JSONObject.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class Spi4kaApiObjectRequest(
    private val method: String,
    private val path: String,
    private val token: String?,
    private val body: JSONObject?
) : suspend (CoroutineScope) -> JSONObject {
    override suspend fun invoke(scope: CoroutineScope): JSONObject {
        val raw = Spi4kaApi.raw(method, path, token, body)
        // A blank reply becomes an empty object instead of a parse error.
        return if (raw.isBlank()) JSONObject() else JSONObject(raw)
    }
}
