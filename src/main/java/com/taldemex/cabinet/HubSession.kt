/*
 * Keeps the hub's login in a private preference store and calls a JSON HTTP API. loginByCode
 * exchanges a code for a token and a user, then stores both. seedAll and clearAll copy or wipe
 * those same two keys in six other module stores. Every request goes through jsonRequest, which
 * adds the stored bearer token only when asked to. The suspend wrappers move that blocking work
 * onto the IO dispatcher. Analytics events reuse one visitor id that is persisted across launches,
 * plus a session id that is new for each instance.
 */
package com.taldemex.cabinet

import android.content.Context
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class HubSession(private val context: Context) {
    private val prefs = context.getSharedPreferences("native_admin_hub", Context.MODE_PRIVATE)
    /**
     * Not persisted, so each new HubSession reports events under a fresh session.
     */
    val runtimeSessionId = "app-session-${UUID.randomUUID()}"

    /**
     * jsonRequest reads this on every authenticated call, so a new login applies from the next
     * request onward.
     */
    fun getToken(): String? {
        return prefs.getString("token", null)
    }

    private fun setToken(value: String?) {
        prefs.edit().apply {
            // Removing the key instead of storing an empty string means getToken returns null and
            // no Authorization header is sent.
            if (value.isNullOrBlank()) remove("token") else putString("token", value)
            apply()
        }
    }

    fun getUser(): JSONObject? {
        // A stored string that no longer parses yields null instead of throwing.
        return prefs.getString("user_json", null)?.let { raw -> runCatching { JSONObject(raw) }.getOrNull() }
    }

    private fun setUser(value: JSONObject?) {
        prefs.edit().apply {
            // An empty object is removed too, so a login response without a user leaves no stored
            // user.
            if (value == null || value.length() == 0) remove("user_json") else putString("user_json", value.toString())
            apply()
        }
    }

    suspend fun loginByCode(code: String): JSONObject = withContext(Dispatchers.IO) {
        val result = obj("POST", "/api/v1/workspace/app-login-code/exchange", JSONObject().put("code", code.trim()))
        val token = result.optString("access_token")
        // optString gives "" for a missing key, so a response without a token throws before
        // anything is stored, and the previous token and user stay in place.
        if (token.isBlank()) throw IllegalStateException("Сервер не вернул токен")
        setToken(token)
        // A missing user becomes an empty object, which setUser turns into removal.
        val user = result.optJSONObject("user") ?: JSONObject()
        setUser(user)
        result
    }

    suspend fun analyticsSummary(period: String): JSONObject = withContext(Dispatchers.IO) {
        // "7" starts from six days ago, so today plus the six days before it makes seven dates.
        // "all" asks for all time. Any other value sends no range, leaving the server's default.
        val path = when (period) {
            "7" -> "/api/v1/site-analytics/summary?host=site.example&date_from=${hubDateDaysAgo(6)}"
            "all" -> "/api/v1/site-analytics/summary?host=site.example&all_time=true"
            else -> "/api/v1/site-analytics/summary?host=site.example"
        }
        getObj(path)
    }

    suspend fun recordModuleOpen(module: HubModule): Result<JSONObject> = withContext(Dispatchers.IO) {
        // Failures come back as a failed Result instead of being thrown, so an open event never
        // interrupts the caller.
        runCatching {
            // Sent with auth off, so no token goes with the event even when logged in.
            jsonRequest(
                "POST",
                "/api/v1/site-analytics/events",
                JSONObject()
                    .put("event_type", "app_open")
                    .put("source_type", "app")
                    .put("source_app", "adminhub:${module.key}")
                    .put("host", "site.example")
                    .put("path", "/android/adminhub/${module.key}")
                    .put("page_title", module.title)
                    .put("visitor_id", appVisitorId())
                    .put("session_id", runtimeSessionId)
                    .put("device_type", "mobile")
                    .put("payload", JSONObject().put("module", module.key)),
                false,
            )
        }
    }

    // Shares the login with the preference stores of the individual admin modules.
    fun seedAll(nextToken: String, nextUser: JSONObject) {
        setToken(nextToken)
        setUser(nextUser)
        // The user is serialized once, and the same text is written to every store.
        val rawUser = nextUser.toString()
        listOf(
            "ru_mobile_admin_api",
            "native_iptv_admin",
            "native_clients_vpn",
            "native_bgw_moderation",
            "native_clients_users",
            "native_clients_services",
        ).forEach { name ->
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
                .putString("token", nextToken)
                .putString("user_json", rawUser)
                .apply()
        }
    }

    fun clearAll() {
        setToken(null)
        setUser(null)
        // Only token and user_json are removed. The visitor id in the hub store survives a logout.
        listOf(
            "ru_mobile_admin_api",
            "native_iptv_admin",
            "native_clients_vpn",
            "native_bgw_moderation",
            "native_clients_users",
            "native_clients_services",
        ).forEach { name ->
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().remove("token").remove("user_json").apply()
        }
    }

    internal fun appVisitorId(): String {
        val existing = prefs.getString("analytics_visitor_id", null)
        // A missing or blank stored id is replaced by a new one, which then stays fixed.
        if (!existing.isNullOrBlank()) return existing
        val fresh = "app-${UUID.randomUUID()}"
        prefs.edit().putString("analytics_visitor_id", fresh).apply()
        return fresh
    }

    internal fun hubDateDaysAgo(days: Int): String {
        // Negative days count as 0. Each day subtracts a fixed 86,400,000 ms, so 6 gives now minus
        // 518,400,000 ms, formatted in the device's default time zone.
        val millis = System.currentTimeMillis() - days.coerceAtLeast(0).toLong() * 86_400_000L
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(millis))
    }

    internal fun getObj(path: String): JSONObject {
        return jsonRequest("GET", path, null, true)
    }
    private fun obj(method: String, path: String, body: JSONObject): JSONObject = jsonRequest(method, path, body, true)

    internal fun jsonRequest(method: String, path: String, body: JSONObject?, auth: Boolean): JSONObject {
        // The path is appended to the host as it stands, so it must start with "/" and carry its
        // own query string.
        val connection = (URL("https://panel.example$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 12_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("User-Agent", "ExampleAdminHub/1 Android")
            if (auth) getToken()?.takeIf { it.isNotBlank() }?.let { setRequestProperty("Authorization", "Bearer $it") }
            doInput = true
            // Output is enabled only when there is a body, so a GET opens no request stream.
            doOutput = body != null
        }
        // The body is written before responseCode is read, because reading the code sends the
        // request.
        if (body != null) OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
        val code = connection.responseCode
        // Non-2xx responses are read from errorStream, which can be null and then gives empty
        // text.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.let { input -> InputStreamReader(input, Charsets.UTF_8).use { it.readText() } } ?: ""
        if (code !in 200..299) {
            // Example: a 404 with body {"detail":"not found"} gives "HTTP 404: not found". Without
            // a detail, the first 180 characters of the body are used, and an empty body falls
            // back to a fixed message.
            val detail = runCatching { JSONObject(text).optString("detail") }.getOrDefault("").ifBlank { text.take(180).ifBlank { "ошибка сервера" } }
            throw IllegalStateException("HTTP $code: $detail")
        }
        // An empty 2xx body gives an empty object. A body that is not a JSON object throws.
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }
}
