/*
 * Wraps a JSON-over-HTTP backend for an Android client. Each public suspend method builds a path,
 * a query string or a JSON body and hands it to obj or array. Those move to the IO dispatcher and
 * call raw for the blocking HttpURLConnection exchange. The bearer token and a cached user object
 * share one private SharedPreferences store: loginByCode fills both, and clearing the token also
 * drops the cached user. Any non-2xx response surfaces as IllegalStateException, so callers must
 * catch around every call.
 */
package com.taldemex.cabinet

import android.content.Context
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class CsApi(context: Context) {
    private val prefs = context.getSharedPreferences("native_clients_services", Context.MODE_PRIVATE)

    /**
     * The getter re-reads prefs on each access. Assigning null or blank removes both token and
     * user_json, so a logout never leaves a stale user behind.
     */
    var token: String?
        get() = prefs.getString("token", null)
        set(value) {
            prefs.edit().apply {
                if (value.isNullOrBlank()) {
                    remove("token")
                    remove("user_json")
                } else {
                    putString("token", value)
                }
            }.apply()
        }

    fun getCachedUser(): JSONObject? {
        val value = prefs.getString("user_json", null) ?: return null
        // Stored text that no longer parses yields null instead of throwing.
        return runCatching { JSONObject(value) }.getOrNull()
    }

    fun setCachedUser(value: JSONObject?) {
        prefs.edit().apply {
            // An empty object is treated like null and clears the entry.
            if (value == null || value.length() == 0) remove("user_json") else putString("user_json", value.toString())
        }.apply()
    }

    suspend fun loginByCode(code: String): JSONObject {
        val body = JSONObject().put("code", code.trim())
        val data = obj("POST", "/api/v1/workspace/app-login-code/exchange", null, body)
        // The setter removes user_json when given a blank value, so caching the user after this
        // line keeps it stored even then; reversing the two lines would erase it.
        token = data.csText("access_token")
        setCachedUser(data.optJSONObject("user"))
        return data
    }

    suspend fun me(token: String): JSONObject = obj("GET", "/api/v1/auth/me", token)

    suspend fun serviceRequests(token: String, q: String, status: String): List<JSONObject> {
        val params = mutableListOf<String>()
        // Trimming applies only to the emptiness check, so the untrimmed q is what gets encoded.
        if (q.trim().isNotBlank()) params += "q=${q.csUrlArg()}"
        if (status.isNotBlank()) params += "status=${status.csUrlArg()}"
        // With both filters blank the path stays /api/v1/service-requests with no '?'.
        val suffix = if (params.isEmpty()) "" else "?" + params.joinToString("&")
        return array("GET", "/api/v1/service-requests$suffix", token).csObjects()
    }

    suspend fun clients(token: String, q: String): List<JSONObject> {
        // The two sort arguments are always present, so appending '?' unconditionally below still
        // forms a valid query.
        val params = mutableListOf("sort_by=date", "sort_dir=desc")
        if (q.trim().isNotBlank()) params += "q=${q.csUrlArg()}"
        return array("GET", "/api/v1/clients?" + params.joinToString("&"), token).csObjects()
    }

    suspend fun clientServices(token: String, clientId: Int): List<JSONObject> =
        array("GET", "/api/v1/clients/$clientId/services", token).csObjects()

    /**
     * A blank status is sent as "new", and a blank or whitespace-only note is sent as JSON null
     * rather than an empty string.
     */
    suspend fun patchServiceRequest(token: String, id: Int, status: String, note: String, reminderDate: String?, reminderWeekly: Boolean): JSONObject {
        return obj("PATCH", "/api/v1/service-requests/$id", token, JSONObject()
            .put("status", status.ifBlank { "new" })
            .put("operator_note", if (note.trim().isBlank()) JSONObject.NULL else note.trim())
            .put("payload", csReminderPayload(reminderDate, reminderWeekly))
        )
    }

    suspend fun sendServiceRequestMessage(token: String, id: Int, body: String, status: String): JSONObject =
        obj("POST", "/api/v1/service-requests/$id/messages", token, JSONObject().put("body", body.trim()).put("status", status))

    suspend fun deleteServiceRequest(token: String, id: Int): JSONObject =
        obj("DELETE", "/api/v1/service-requests/$id", token)

    /**
     * Create, patch and delete of client services all return the list read from the response's
     * services field.
     */
    suspend fun createClientService(token: String, clientId: Int, payload: JSONObject): List<JSONObject> {
        val result = obj("POST", "/api/v1/clients/$clientId/services", token, payload)
        return result.optJSONArray("services").csObjects()
    }

    suspend fun patchClientService(token: String, serviceId: Int, payload: JSONObject): List<JSONObject> {
        val result = obj("PATCH", "/api/v1/client-services/$serviceId", token, payload)
        return result.optJSONArray("services").csObjects()
    }

    suspend fun deleteClientService(token: String, serviceId: Int): List<JSONObject> {
        val result = obj("DELETE", "/api/v1/client-services/$serviceId", token)
        return result.optJSONArray("services").csObjects()
    }

    private suspend fun array(method: String, path: String, token: String?): JSONArray =
        withContext(Dispatchers.IO) {
            val raw = raw(method, path, token, null)
            // An empty 2xx body parses as an empty array rather than failing.
            JSONArray(raw.ifBlank { "[]" })
        }

    private suspend fun obj(method: String, path: String, token: String?, body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val raw = raw(method, path, token, body)
            if (raw.isBlank()) JSONObject() else JSONObject(raw)
        }

    private fun raw(method: String, path: String, token: String?, body: JSONObject?): String {
        // Paths are appended directly to the fixed base, so each must begin with '/'.
        val url = URL("https://service.example$path")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Timeouts are in milliseconds: 10 s to connect, 35 s per read.
            connectTimeout = 10_000
            readTimeout = 35_000
            setRequestProperty("Accept", "application/json")
            if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) setRequestProperty("Content-Type", "application/json; charset=utf-8")
            doInput = true
            if (body != null) {
                doOutput = true
                OutputStreamWriter(outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            }
        }

        // Reading responseCode sends the request and blocks until the status arrives.
        val code = connection.responseCode
        // errorStream can be null, in which case text ends up empty.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        if (code !in 200..299) {
            // For example, a 404 with {"detail":"Not found"} becomes "HTTP 404: Not found".
            // Otherwise the first 180 characters of the body are used, or a fixed message when the
            // body is blank.
            val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: text.take(180).ifBlank { "ошибка сервера" }
            throw IllegalStateException("HTTP $code: $detail")
        }
        return text
    }
}
