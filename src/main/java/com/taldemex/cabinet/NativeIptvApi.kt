/*
 * Wraps a JSON-over-HTTPS admin API for clients, IPTV sources, categories, channels, templates and
 * player devices, and keeps the session token and last user object in private SharedPreferences.
 * Each public call builds a path and an optional JSONObject body and hands them to obj or array,
 * which move to Dispatchers.IO and call request for the blocking HttpURLConnection exchange. Among
 * the calls, only loginByCode stores the token and user; every other call takes the token as a
 * parameter, so callers pass it along themselves. Clearing the token also drops the cached user.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.SharedPreferences
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class NativeIptvApi(context: Context) {
    /**
     * Both persisted values live in this one private preferences file under the keys "token" and
     * "user_json".
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("native_iptv_admin", Context.MODE_PRIVATE)

    /**
     * Setting null or a blank string logs out: it removes the token and the cached user together,
     * so a stale user never outlives its token.
     */
    var token: String?
        get() = prefs.getString("token", null)
        set(value) {
            // The first apply is Kotlin's scope function returning the Editor; the trailing
            // apply() is the Editor's asynchronous write.
            prefs.edit().apply {
                if (value.isNullOrBlank()) {
                    remove("token")
                    remove("user_json")
                } else {
                    putString("token", value)
                }
            }.apply()
        }

    /**
     * A stored value that is not valid JSON reads back as null instead of throwing.
     */
    var cachedUser: JSONObject?
        get() = prefs.getString("user_json", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        set(value) {
            prefs.edit().apply {
                // An empty object (length 0) is treated like null and removes the key.
                if (value == null || value.length() == 0) remove("user_json") else putString("user_json", value.toString())
            }.apply()
        }

    /**
     * Sends the trimmed code with no Authorization header, because obj receives a null token here.
     */
    suspend fun loginByCode(code: String): JSONObject {
        val out = obj("POST", "/api/v1/workspace/app-login-code/exchange", null, body = JSONObject().put("code", code.trim()))
        val newToken = out.optString("access_token")
        // optString yields "" for a missing key, so an absent or blank access_token throws
        // IllegalStateException and leaves the stored token untouched.
        if (newToken.isBlank()) error("Сервер не вернул токен")
        // The token is saved before the user; if "user" is absent, cachedUser becomes null and any
        // previous user_json is removed.
        token = newToken
        cachedUser = out.optJSONObject("user")
        return out
    }

    suspend fun me(token: String?): JSONObject = obj("GET", "/api/v1/auth/me", token)

    suspend fun clients(token: String?, q: String): List<JSONObject> {
        val query = q.trim()
        // A blank or whitespace-only query drops the q parameter, so "  " lists all clients,
        // newest first.
        val path = if (query.isBlank()) "/api/v1/clients?sort_by=date&sort_dir=desc" else "/api/v1/clients?q=${query.urlArg()}&sort_by=date&sort_dir=desc"
        return array("GET", path, token).nativeObjects()
    }

    suspend fun sources(token: String?): List<JSONObject> = array("GET", "/api/v1/iptv/sources", token).nativeObjects()

    /**
     * This endpoint wraps its list in an object; a response without an "items" array gives an
     * empty list.
     */
    suspend fun playerDevices(token: String?): List<JSONObject> =
        obj("GET", "/api/v1/player-devices", token).optJSONArray("items")?.nativeObjects() ?: emptyList()

    suspend fun createClient(token: String?, fullName: String, phone: String, segment: String, domain: String): JSONObject =
        obj("POST", "/api/v1/clients", token, body = JSONObject().apply {
            put("full_name", fullName.trim())
            // Blank segment and domain fall back to fixed defaults; status, tier, player mode,
            // source and verification are always sent with fixed values.
            put("segment_code", segment.ifBlank { "m1" })
            put("status", "active")
            put("cabinet_domain", domain.ifBlank { "cabinet.example" })
            put("cabinet_tier", "standard")
            // Each new cabinet gets its own random password.
            put("cabinet_password", UUID.randomUUID().toString())
            put("player_mode", "assigned")
            put("registration_source", "admin")
            put("is_verified", true)
            // Phone is sent only when it is non-blank after trimming.
            if (phone.trim().isNotBlank()) put("phone", phone.trim())
        })

    suspend fun deleteClient(token: String?, clientId: Int): JSONObject = obj("DELETE", "/api/v1/clients/$clientId", token)

    suspend fun importSource(token: String?, clientCode: String, sourceId: Int?, name: String, urls: List<String>, domain: String, slug: String?, routeMode: String?, status: String): JSONObject =
        obj("POST", "/api/v1/iptv/import", token, body = JSONObject().apply {
            put("client_code", clientCode)
            put("name", name.ifBlank { "IPTV" })
            put("domain_name", domain.ifBlank { "cabinet.example" })
            // org.json's put with a null value removes the key, so a null slug or routeMode is
            // simply left out of the body.
            put("slug", slug)
            put("route_mode", routeMode)
            put("status", status.ifBlank { "published" })
            // Only the first five URLs are sent; a list of seven yields five entries.
            put("urls", JSONArray().apply { urls.take(5).forEach(::put) })
            // A null, zero or negative sourceId omits source_id entirely.
            if (sourceId != null && sourceId > 0) put("source_id", sourceId)
        })

    suspend fun renderSource(token: String?, sourceId: Int, sourceUrl: String?, domain: String, slug: String?, routeMode: String?, status: String): JSONObject =
        obj("POST", "/api/v1/iptv/sources/$sourceId/render", token, body = JSONObject().apply {
            put("refresh_sources", true)
            put("domain_name", domain.ifBlank { "cabinet.example" })
            put("slug", slug)
            put("route_mode", routeMode)
            put("status", status.ifBlank { "published" })
            // source_url is added only when a non-blank value is given.
            if (!sourceUrl.isNullOrBlank()) put("source_url", sourceUrl)
        })

    suspend fun editor(token: String?, sourceId: Int): JSONObject = obj("GET", "/api/v1/iptv/sources/$sourceId/editor", token)
    suspend fun templates(token: String?): List<JSONObject> = array("GET", "/api/v1/iptv/templates", token).nativeObjects()

    suspend fun createCategory(token: String?, sourceId: Int, name: String): JSONObject =
        obj("POST", "/api/v1/iptv/categories", token, body = JSONObject().put("source_id", sourceId).put("name", name))

    suspend fun patchCategory(token: String?, categoryId: Int, name: String, hidden: Boolean?): JSONObject =
        obj("PATCH", "/api/v1/iptv/categories/$categoryId", token, body = JSONObject().apply {
            put("name", name)
            // With hidden null, is_hidden is left out of the body, so only the name is sent.
            if (hidden != null) put("is_hidden", hidden)
        })

    suspend fun deleteCategory(token: String?, categoryId: Int): JSONObject = obj("DELETE", "/api/v1/iptv/categories/$categoryId", token)

    /**
     * The ids are sent in list order, so the caller's ordering is the order the server receives.
     */
    suspend fun orderCategories(token: String?, sourceId: Int, categoryIds: List<Int>): JSONObject =
        obj("POST", "/api/v1/iptv/sources/$sourceId/categories/order", token, body = JSONObject().put("category_ids", JSONArray().apply { categoryIds.forEach(::put) }))

    suspend fun patchChannel(token: String?, channelId: Int, name: String, streamUrl: String, epgUrl: String, archiveDays: Int?, hidden: Boolean?, categoryId: Int?): JSONObject =
        obj("PATCH", "/api/v1/iptv/channels/$channelId", token, body = JSONObject().apply {
            put("name", name)
            put("stream_url", streamUrl)
            // A blank EPG URL, null archiveDays or hidden, and a non-positive categoryId are each
            // left out of the patch.
            if (epgUrl.isNotBlank()) put("epg_url", epgUrl)
            if (archiveDays != null) put("archive_days", archiveDays)
            if (hidden != null) put("is_hidden", hidden)
            if (categoryId != null && categoryId > 0) put("category_id", categoryId)
        })

    suspend fun deleteChannel(token: String?, channelId: Int): JSONObject = obj("DELETE", "/api/v1/iptv/channels/$channelId", token)
    suspend fun moveChannels(token: String?, sourceId: Int, targetCategoryId: Int, channelIds: List<Int>): JSONObject =
        obj("POST", "/api/v1/iptv/channels/move", token, body = JSONObject().put("source_id", sourceId).put("target_category_id", targetCategoryId).put("channel_ids", JSONArray().apply { channelIds.forEach(::put) }))
    suspend fun moveAllChannels(token: String?, categoryId: Int, targetCategoryId: Int): JSONObject =
        obj("POST", "/api/v1/iptv/categories/$categoryId/move-all", token, body = JSONObject().put("target_category_id", targetCategoryId))
    suspend fun saveTemplate(token: String?, sourceId: Int, name: String): JSONObject = obj("POST", "/api/v1/iptv/sources/$sourceId/save-template", token, body = JSONObject().put("name", name))
    suspend fun applyTemplate(token: String?, sourceId: Int, templateId: Int): JSONObject = obj("POST", "/api/v1/iptv/sources/$sourceId/apply-template", token, body = JSONObject().put("template_source_id", templateId))

    suspend fun iptvVpnMode(token: String?, enabled: Boolean, scope: String, sourceId: Int, clientId: Int): JSONObject =
        obj("POST", "/api/v1/iptv/vpn-mode", token, body = JSONObject().apply {
            put("enabled", enabled); put("scope", scope)
            // Unlike a plain null put, JSONObject.NULL keeps the key and sends an explicit JSON
            // null for non-positive ids.
            put("source_id", if (sourceId > 0) sourceId else JSONObject.NULL)
            put("client_id", if (clientId > 0) clientId else JSONObject.NULL)
            // Mode, schedule, the 120-minute duration, route and restore modes are fixed; callers
            // choose only enabled, scope and ids.
            put("mode", "once"); put("schedule_enabled", false); put("minutes", 120)
            put("route_mode", "vpn_proxy:tv_stable"); put("restore_mode", "direct:origin_redirect"); put("render", true)
        })

    suspend fun playerVpnMode(token: String?, deviceId: Int, enabled: Boolean): JSONObject =
        obj("POST", "/api/v1/player-devices/$deviceId/vpn-mode", token, body = JSONObject().apply {
            // Same fixed payload as iptvVpnMode, minus scope and ids, since the device id is in
            // the path.
            put("enabled", enabled); put("mode", "once"); put("schedule_enabled", false); put("minutes", 120)
            put("route_mode", "vpn_proxy:tv_stable"); put("restore_mode", "direct:origin_redirect"); put("render", true)
        })

    /**
     * A blank body parses as an empty array; a non-array body throws a JSONException.
     */
    private suspend fun array(method: String, path: String, token: String?): JSONArray = withContext(Dispatchers.IO) {
        JSONArray(request(method, path, token).ifBlank { "[]" })
    }

    private suspend fun obj(method: String, path: String, token: String?, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val raw = request(method, path, token, body)
        // A blank body, for example from a DELETE that returns no content, becomes an empty
        // object.
        if (raw.isBlank()) JSONObject() else JSONObject(raw)
    }

    /**
     * Blocks on network I/O, so it must run off the main thread; obj and array guarantee this by
     * wrapping it in Dispatchers.IO.
     */
    private fun request(method: String, path: String, token: String?, body: JSONObject? = null): String {
        val connection = (URL("https://api.example$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Timeouts are in milliseconds: 10 seconds to connect, 35 seconds to read.
            connectTimeout = 10_000
            readTimeout = 35_000
            setRequestProperty("Accept", "application/json")
            // A null or blank token sends no Authorization header at all.
            token?.takeIf { it.isNotBlank() }?.let { setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) setRequestProperty("Content-Type", "application/json; charset=utf-8")
            doInput = true
            if (body != null) {
                doOutput = true
                // Opening outputStream starts the connection, so every header has to be set before
                // this write.
                OutputStreamWriter(outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            }
        }
        val code = connection.responseCode
        // errorStream can be null; orEmpty then turns the missing body into "".
        val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
            ?.let { InputStreamReader(it, Charsets.UTF_8).use { reader -> reader.readText() } }
            .orEmpty()
        // Any status outside 200..299, redirects included, is turned into an exception here.
        if (code !in 200..299) {
            // Prefer the server's "detail" message, otherwise a short excerpt of the body.
            val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: text.take(180).ifBlank { "ошибка сервера" }
            // Throws IllegalStateException with text such as "HTTP 404: " plus the detail message.
            error("HTTP $code: $detail")
        }
        // Only successful bodies are returned, possibly empty, which obj and array map to empty
        // JSON.
        return text
    }
}
