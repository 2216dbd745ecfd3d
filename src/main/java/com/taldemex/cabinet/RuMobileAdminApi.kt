/*
 * Client for an admin JSON HTTP API. The login and code-exchange calls obtain a bearer token and
 * keep it in private shared preferences; me and saveConfig send that token back, while loadConfig
 * sends none. Every public call goes through obj, which runs the request on the IO dispatcher,
 * turns non-2xx statuses into IllegalStateException with the server's detail, and parses the body
 * as a JSONObject.
 */
package com.taldemex.cabinet

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

internal class RuMobileAdminApi(context: Context) {
    private val prefs = context.getSharedPreferences("ru_mobile_admin_api", Context.MODE_PRIVATE)

    /**
     * The token lives only in shared preferences, so it survives restarts; assigning null or a
     * blank string deletes the key instead of storing it.
     */
    var token: String?
        get() = prefs.getString("token", null)
        set(value) {
            // The Kotlin apply builds the edit, and SharedPreferences apply then commits it
            // asynchronously; the in-memory value changes at once, so the getter sees the new
            // token immediately.
            prefs.edit().apply {
                if (value.isNullOrBlank()) {
                    remove("token")
                } else {
                    putString("token", value)
                }
            }.apply()
        }

    suspend fun login(username: String, password: String): JSONObject {
        val payload = JSONObject()
            .put("username", username.trim())
            .put("password", password)

        // The token is stored before it is checked, so an empty access_token clears any saved
        // token through the setter before the exception is thrown.
        return obj("POST", "/api/v1/auth/login", payload, auth = false).also { response ->
            token = response.optString("access_token") ?: ""
            if (token.isNullOrBlank()) {
                throw IllegalStateException("Сервер не вернул токен")
            }
        }
    }

    suspend fun loginByCode(code: String): JSONObject {
        val payload = JSONObject().put("code", code.trim())
        // Follows the same flow as login, but the only field sent is the trimmed code.
        return obj("POST", "/api/v1/workspace/app-login-code/exchange", payload, auth = false).also { response ->
            token = response.optString("access_token") ?: ""
            if (token.isNullOrBlank()) {
                throw IllegalStateException("Сервер не вернул токен")
            }
        }
    }

    suspend fun me(): JSONObject = obj("GET", "/api/v1/auth/me", auth = true)

    suspend fun loadConfig(): JSONObject = obj("GET", "/api/v1/mobicomb/config", auth = false)

    suspend fun saveConfig(config: JSONObject): JSONObject = obj("POST", "/api/v1/mobicomb/config", config, auth = true)

    private suspend fun obj(
        method: String,
        path: String,
        body: JSONObject? = null,
        auth: Boolean = false
    ): JSONObject = withContext(Dispatchers.IO) {
        val connection = URL("https://admin-panel.example$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 12_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("Accept", "application/json")
        if (body != null) connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // The token is read once here; with auth true and no saved token, the request is sent
        // without an Authorization header.
        val currentToken = token
        if (auth && !currentToken.isNullOrBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $currentToken")
        }
        connection.doInput = true
        if (body != null) {
            connection.doOutput = true
            // use closes the writer before responseCode, which sends the request and waits for the
            // status.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
        }

        val status = connection.responseCode
        // errorStream may be null, and the body text is then empty.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.let { InputStreamReader(it, Charsets.UTF_8).use { reader -> reader.readText() } }.orEmpty()
        if (status !in 200..299) {
            // The message uses the JSON detail field first, then the first 180 characters of the
            // body, then a fixed fallback; for example, a 404 with detail "Not found" gives "HTTP
            // 404: Not found".
            val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: text.take(180).ifBlank { "ошибка сервера" }
            throw IllegalStateException("HTTP $status${if (detail.isNotBlank()) ": $detail" else ""}")
        }
        // A successful empty body, such as a 204, yields an empty JSONObject instead of a parse
        // error.
        if (text.isBlank()) return@withContext JSONObject()
        runCatching { JSONObject(text) }
            .getOrElse { throw IllegalStateException("Сервер вернул ответ не в формате JSON") }
    }
}
