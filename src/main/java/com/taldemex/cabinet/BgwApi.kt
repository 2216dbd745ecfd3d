/*
 * Wraps a JSON-over-HTTPS moderation backend. Each public call builds a path and an optional JSON
 * body, then goes through obj or array on the IO dispatcher. Both end in raw, which makes one
 * blocking HttpURLConnection request and turns any non-2xx answer into an exception. The bearer
 * token and the signed-in user live in private SharedPreferences. Within this class only
 * loginByCode writes both; the other calls take the token as an argument instead of reading the
 * stored one. Callers must run the suspend methods in a coroutine and catch what they throw.
 */
package com.taldemex.cabinet

import android.content.Context
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Client of the BGW moderation panel: posts, chat, client profiles and categories. */
internal class BgwApi(context: Context) {
    /**
     * One preferences file holds both the "token" and "user_json" keys, so the token setter can
     * clear the user in the same edit.
     */
    private val prefs = context.getSharedPreferences("native_bgw_moderation", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) {
            // The inner apply is Kotlin's scope function that fills the editor, and the trailing
            // apply() commits asynchronously. A read right after sees the in-memory value while
            // the disk write may still be pending.
            prefs.edit().apply {
                // Logging out also drops the cached user.
                if (value.isNullOrBlank()) {
                    remove("token")
                    remove("user_json")
                } else {
                    putString("token", value)
                }
            }.apply()
        }

    /**
     * A stored value that no longer parses reads back as null instead of throwing.
     */
    var cachedUser: JSONObject?
        get() = prefs.getString("user_json", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        set(value) {
            prefs.edit().apply {
                // An empty object counts as no user and removes the key.
                if (value == null || value.length() == 0) remove("user_json") else putString("user_json", value.toString())
            }.apply()
        }

    /**
     * If the answer has no usable access_token, error() throws before anything is saved, so the
     * previous token stays. On success the token is stored first, and a missing "user" then clears
     * the cached user.
     */
    suspend fun loginByCode(code: String): JSONObject {
        val response = obj("POST", "/api/v1/workspace/app-login-code/exchange", null, JSONObject().put("code", code.trim()))
        val accessToken = response.optString("access_token").ifBlank { error("Сервер не вернул токен") }
        token = accessToken
        cachedUser = response.optJSONObject("user")
        return response
    }

    suspend fun me(token: String): JSONObject = obj("GET", "/api/v1/auth/me", token)

    /** Blank status or query filters are left out. */
    suspend fun posts(token: String, status: String, q: String): List<JSONObject> {
        val params = mutableListOf<String>()
        // Example: status "new" and q " a b " give ?status=new&q=a+b, because URLEncoder turns
        // spaces into '+'. With both blank the path has no query string.
        if (status.isNotBlank()) params += "status=${urlArg(status)}"
        if (q.trim().isNotBlank()) params += "q=${urlArg(q.trim())}"
        val suffix = if (params.isEmpty()) "" else "?" + params.joinToString("&")
        return bgwObjects(array("GET", "/api/v1/bgw/posts$suffix", token))
    }

    /** Only the values given are sent; a null one leaves that field as it is. */
    suspend fun patchPost(token: String, id: Int, status: String?, pinned: Boolean?, ratingBoost: Double?): JSONObject {
        // When all three are null the PATCH is still sent, with an empty object as the body.
        val body = JSONObject()
        if (status != null) body.put("status", status)
        if (pinned != null) body.put("is_pinned", pinned)
        if (ratingBoost != null) body.put("rating_boost", ratingBoost)
        return obj("PATCH", "/api/v1/bgw/posts/$id", token, body)
    }

    suspend fun deletePost(token: String, id: Int): JSONObject = obj("DELETE", "/api/v1/bgw/posts/$id", token)

    suspend fun chat(token: String): List<JSONObject> = bgwObjects(array("GET", "/api/v1/bgw/chat", token))

    suspend fun deleteChat(token: String, id: Int): JSONObject = obj("DELETE", "/api/v1/bgw/chat/$id", token)

    /** Hides every visible chat message; the answer's "hidden" counts them. */
    suspend fun clearChat(token: String): JSONObject = obj("POST", "/api/v1/bgw/chat/clear", token, JSONObject())

    suspend fun clients(token: String, q: String): List<JSONObject> {
        val suffix = if (q.trim().isBlank()) "" else "?q=${urlArg(q.trim())}"
        return bgwObjects(array("GET", "/api/v1/bgw/clients$suffix", token))
    }

    suspend fun patchProfile(token: String, id: Int, payload: JSONObject): JSONObject =
        obj("PATCH", "/api/v1/bgw/profiles/$id", token, payload)

    suspend fun categories(token: String): List<JSONObject> = bgwObjects(array("GET", "/api/v1/bgw/categories", token))

    /** Answers with the whole category list under "categories". */
    suspend fun createCategory(token: String, name: String): JSONObject =
        obj("POST", "/api/v1/bgw/categories", token, JSONObject().put("name", name))

    /** Answers with the whole category list under "categories". */
    suspend fun patchCategory(token: String, id: Int, payload: JSONObject): JSONObject =
        obj("PATCH", "/api/v1/bgw/categories/$id", token, payload)

    /**
     * Form-encodes as UTF-8, so spaces become '+' and reserved characters become percent escapes.
     */
    private fun urlArg(value: String): String = URLEncoder.encode(value, "UTF-8")

    /** An empty 2xx body parses as an empty list. */
    private suspend fun array(method: String, path: String, token: String?): JSONArray =
        withContext(Dispatchers.IO) { JSONArray(raw(method, path, token, null).ifBlank { "[]" }) }

    /**
     * Runs on Dispatchers.IO because raw blocks. An empty 2xx body becomes an empty object, and a
     * body that is not a JSON object makes the constructor throw JSONException.
     */
    private suspend fun obj(method: String, path: String, token: String?, payload: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) { JSONObject(raw(method, path, token, payload).ifBlank { "{}" }) }

    private fun raw(method: String, path: String, token: String?, payload: JSONObject?): String {
        val connection = URL("https://panel.site.example$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        // Connecting may take up to 10 seconds, and each read up to 35 seconds, before a
        // SocketTimeoutException.
        connection.connectTimeout = 10_000
        connection.readTimeout = 35_000
        connection.setRequestProperty("Accept", "application/json")
        // A null or blank token sends no Authorization header, as in the login code exchange.
        if (!token.isNullOrBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
        if (payload != null) connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.doInput = true
        if (payload != null) {
            connection.doOutput = true
            // The body must be written before responseCode is read, since the connection takes no
            // output once the response has been requested.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }
        }
        val status = connection.responseCode
        // Non-2xx bodies come from errorStream, which can be null when the server sends no body;
        // orEmpty turns that into an empty string.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val body = stream?.let { InputStreamReader(it, Charsets.UTF_8).use { reader -> reader.readText() } }.orEmpty()
        if (status !in 200..299) {
            // Prefers the server's "detail", then the first 180 characters of the body.
            val detail = runCatching { JSONObject(body).optString("detail") }.getOrNull().orEmpty()
            // Example: a 403 with {"detail":"forbidden"} throws IllegalStateException "HTTP 403:
            // forbidden", while an HTML error page gives its first 180 characters instead.
            error("HTTP $status: " + detail.ifBlank { body.take(180).ifBlank { "ошибка сервера" } })
        }
        return body
    }
}

/** The objects of a JSON array, none for a missing one. */
internal fun bgwObjects(array: JSONArray?): List<JSONObject> = array?.let(::objects).orEmpty()

/** The moment [days] days from now, as an ISO-8601 UTC date-time. */
internal fun bgwIsoInDays(days: Int): String =
    Instant.now().plusSeconds(days * 86_400L).truncatedTo(ChronoUnit.SECONDS).toString()
