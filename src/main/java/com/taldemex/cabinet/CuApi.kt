/*
 * Wraps a JSON HTTP backend for a client cabinet, and keeps the bearer token and the last user
 * profile in private SharedPreferences. Each public suspend method builds a path and an optional
 * JSON body, then hands them to obj or array. Those switch to the IO dispatcher and parse the text
 * that raw returns, reading an empty body as {} or []. raw makes one blocking HttpURLConnection
 * request and throws IllegalStateException for any status outside 200..299. loginByCode is the
 * only method that writes token and cachedUser; the other calls take a token argument instead of
 * reading the stored one.
 */
package com.taldemex.cabinet

import android.content.Context
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class CuApi(context: Context) {
    private val prefs = context.getSharedPreferences("native_clients_users", Context.MODE_PRIVATE)

    /**
     * Setting null or blank removes both token and user_json, so no stored profile outlives its
     * token; edits are applied asynchronously.
     */
    var token: String?
        get() = prefs.getString("token", null)
        set(value) {
            prefs.edit().apply {
                // Logging out also drops the cached user profile
                if (value.isNullOrBlank()) {
                    remove("token")
                    remove("user_json")
                } else {
                    putString("token", value)
                }
            }.apply()
        }

    /**
     * The getter returns null when nothing is stored or the stored text no longer parses as a JSON
     * object; the setter treats an empty object like null and removes the key.
     */
    var cachedUser: JSONObject?
        get() = prefs.getString("user_json", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        set(value) {
            prefs.edit().apply {
                if (value == null || value.length() == 0) remove("user_json") else putString("user_json", value.toString())
            }.apply()
        }

    suspend fun loginByCode(code: String): JSONObject {
        val response = obj("POST", "/api/v1/workspace/app-login-code/exchange", null, JSONObject().put("code", code.trim()))
        // A missing or blank access_token throws IllegalStateException here, before anything is
        // stored.
        val accessToken = response.optString("access_token").ifBlank { error("Сервер не вернул токен") }
        token = accessToken
        // optJSONObject gives null when user is absent, which clears any older cached profile.
        cachedUser = response.optJSONObject("user")
        return response
    }
    suspend fun me(token: String): JSONObject = obj("GET", "/api/v1/auth/me", token)
    /**
     * The query always starts with sort_by=date&sort_dir=desc, and each filter is appended only
     * when non-blank: q=" ab", base="", status="x" adds q and status but no registration_source; q
     * is tested trimmed but passed to cuUrlArg untrimmed.
     */
    suspend fun clients(token: String, q: String, base: String, status: String): List<JSONObject> = cuObjects(array("GET", "/api/v1/clients?" + listOf("sort_by=date", "sort_dir=desc").let { parts -> if (q.trim().isNotBlank()) parts + ("q=" + cuUrlArg(q)) else parts }.let { parts -> if (base.isNotBlank()) parts + ("registration_source=" + cuUrlArg(base)) else parts }.let { parts -> if (status.isNotBlank()) parts + ("status=" + cuUrlArg(status)) else parts }.joinToString("&"), token))
    suspend fun clientWorkspace(token: String, id: Int): JSONObject = obj("GET", "/api/v1/clients/$id/workspace", token)
    /**
     * This endpoint wraps its list in an object under items, so obj is used rather than array.
     */
    suspend fun accounts(token: String): List<JSONObject> = cuObjects(obj("GET", "/api/v1/auth/workspace-accounts", token).optJSONArray("items"))
    suspend fun patchClient(token: String, id: Int, payload: JSONObject): JSONObject = obj("PATCH", "/api/v1/clients/$id", token, payload)
    suspend fun resetPassword(token: String, id: Int, password: String): JSONObject = obj("POST", "/api/v1/clients/$id/reset-cabinet-password", token, JSONObject().put("new_password", password))
    suspend fun deleteClient(token: String, id: Int): JSONObject = obj("DELETE", "/api/v1/clients/$id", token)
    /**
     * The same login value is sent as both username and segment_code.
     */
    suspend fun setAccountPassword(token: String, login: String, password: String): JSONObject =
        obj(
            "POST",
            "/api/v1/auth/workspace-accounts/password",
            token,
            JSONObject()
                .put("username", login)
                .put("segment_code", login)
                .put("new_password", password),
        )

    /**
     * A body that is not valid JSON makes the JSONArray or JSONObject constructor throw
     * JSONException.
     */
    private suspend fun array(method: String, path: String, token: String?): JSONArray = withContext(Dispatchers.IO) { JSONArray(raw(method, path, token, null).ifBlank { "[]" }) }
    private suspend fun obj(method: String, path: String, token: String?, payload: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) { JSONObject(raw(method, path, token, payload).ifBlank { "{}" }) }

    private fun raw(method: String, path: String, token: String?, payload: JSONObject?): String {
        val connection = URL("https://cabinet-api.example" + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 10_000
        connection.readTimeout = 35_000
        connection.setRequestProperty("Accept", "application/json")
        // The header is added only for a non-blank token, so the login code exchange is sent
        // without one.
        if (!token.isNullOrBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
        if (payload != null) connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.doInput = true
        if (payload != null) {
            connection.doOutput = true
            // Headers must be set before this line, because writing the body opens the connection.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }
        }
        val status = connection.responseCode
        // errorStream may be null, and orEmpty below turns that into an empty body.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val body = stream?.let { InputStreamReader(it, Charsets.UTF_8).use { reader -> reader.readText() } }.orEmpty()
        if (status !in 200..299) {
            // The message prefers the JSON detail field, then the first 180 characters of the
            // body, then a fixed text; a 401 with {"detail":"x"} becomes "HTTP 401: x".
            val detail = runCatching { JSONObject(body).optString("detail") }.getOrNull().orEmpty()
            error("HTTP $status: " + detail.ifBlank { body.take(180).ifBlank { "ошибка сервера" } })
        }
        return body
    }
}
