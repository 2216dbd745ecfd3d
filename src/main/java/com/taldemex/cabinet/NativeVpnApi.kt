/*
 * Wraps a JSON-over-HTTPS backend for signing in with a one-time code and managing clients and VPN
 * profiles, and keeps the session token and last user object in private shared preferences. Each
 * public call builds a path and sometimes a JSON body, then goes through obj or array, which move
 * the work onto the IO dispatcher and call raw, which calls open to configure the connection.
 * Non-2xx replies become IllegalStateException with a short message. Config download skips raw
 * because its body is returned as plain text with a file name.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

internal class NativeVpnApi(context: Context) {

    private val prefs = context.getSharedPreferences("native_clients_vpn", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) {
            // A null or blank value is treated as sign-out: the token and the cached user are
            // removed together in one edit.
            prefs.edit {
                if (value.isNullOrBlank()) remove("token").remove("user_json") else putString("token", value)
            }
        }

    /**
     * Stored JSON that no longer parses reads back as null instead of throwing.
     */
    var cachedUser: JSONObject?
        get() = prefs.getString("user_json", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        set(value) { prefs.edit { if (value == null || value.length() == 0) remove("user_json") else putString("user_json", value.toString()) } }

    /**
     * The exchange is sent with no Authorization header because token is null. If the reply has no
     * access_token, check throws before anything is stored, so any earlier session stays.
     */
    suspend fun loginByCode(code: String): JSONObject {
        val response = obj("POST", "/api/v1/workspace/app-login-code/exchange", null, JSONObject().put("code", code.trim()))
        val accessToken = response.optString("access_token")
        check(accessToken.isNotBlank()) { "Сервер не вернул токен" }
        // The token is saved before the user; a non-blank token leaves user_json alone, so the
        // next line sets the user, and a missing "user" clears it.
        token = accessToken
        cachedUser = response.optJSONObject("user")
        return response
    }

    /**
     * Uses the token argument, not the stored one, so a caller can validate any token.
     */
    suspend fun me(token: String): JSONObject = obj("GET", "/api/v1/auth/me", token)

    suspend fun clients(token: String, q: String): List<JSONObject> {
        val query = q.trim()
        // A blank query leaves out the q parameter; both paths sort by date, newest first.
        val path = if (query.isBlank()) {
            "/api/v1/clients?sort_by=date&sort_dir=desc"
        } else {
            "/api/v1/clients?q=${vpnUrlArg(query)}&sort_by=date&sort_dir=desc"
        }
        return vpnObjects(array("GET", path, token))
    }

    suspend fun createClient(token: String, input: String, segmentCode: String): JSONObject {
        val clean = input.trim()
        // Digits are taken from the trimmed input; a phone is sent only when at least 7 digits
        // remain, e.g. "+7 999 123-45-67" keeps its original spelling as phone, while input that
        // mixes a name with a phone sends only the digits.
        val phone = clean.compactDigits()
        // Input made only of phone characters gets a generated name instead of being used as the name
        val isPhone = clean.all { it.isDigit() || it == '+' || it == '-' || it == ' ' }
        // Worked cases: "   " becomes "VPN client" (the blank check wins, even though an empty
        // string also passes isPhone); "+7 999" becomes "VPN " plus its digits; "Anna 999" is kept
        // as the name.
        val fullName = when {
            clean.isBlank() -> "VPN client"
            isPhone -> "VPN $phone"
            else -> clean
        }
        // A new random UUID is sent as the cabinet password on every call, and a blank segment
        // code falls back to "m1".
        val body = JSONObject()
            .put("full_name", fullName).put("segment_code", segmentCode.ifBlank { "m1" })
            .put("status", "active").put("cabinet_domain", "cabinet.example")
            .put("cabinet_tier", "standard").put("cabinet_password", UUID.randomUUID().toString())
            .put("player_mode", "assigned").put("registration_source", "admin").put("is_verified", true)
            .also { if (phone.length >= 7) it.put("phone", if (isPhone) clean else phone) }
        return obj("POST", "/api/v1/clients", token, body)
    }

    suspend fun deleteClient(token: String, id: Int): JSONObject =
        obj("DELETE", "/api/v1/clients/$id", token)

    suspend fun vpnProfiles(token: String, q: String): List<JSONObject> {
        val query = q.trim()
        val path = if (query.isBlank()) "/api/v1/vpn/profiles" else "/api/v1/vpn/profiles?q=${vpnUrlArg(query)}"
        return vpnObjects(array("GET", path, token))
    }

    suspend fun serverNodes(token: String): List<JSONObject> =
        vpnObjects(array("GET", "/api/v1/server-nodes?enabled=true", token))

    suspend fun createVpnProfile(token: String, payload: JSONObject): JSONObject =
        obj("POST", "/api/v1/vpn/profiles", token, payload)

    suspend fun patchVpnProfile(token: String, profileId: Int, payload: JSONObject): JSONObject =
        obj("PATCH", "/api/v1/vpn/profiles/$profileId", token, payload)

    suspend fun pauseVpnProfile(token: String, profileId: Int): JSONObject =
        obj("POST", "/api/v1/vpn/profiles/$profileId/pause", token)

    suspend fun resumeVpnProfile(token: String, profileId: Int): JSONObject =
        obj("POST", "/api/v1/vpn/profiles/$profileId/resume", token)

    /**
     * Days and extra gigabytes are sent as given, with no range checks here.
     */
    suspend fun extendVpnProfile(token: String, profileId: Int, days: Int, extraGb: Int): JSONObject =
        obj("POST", "/api/v1/vpn/profiles/$profileId/extend", token, JSONObject().put("days", days).put("extra_gb", extraGb))

    suspend fun deleteVpnProfile(token: String, profileId: Int): JSONObject =
        obj("DELETE", "/api/v1/vpn/profiles/$profileId", token)

    /**
     * A failed download reports at most 160 characters of the error body. Without a
     * server-provided name, profile 5 saves as "vpn-5.conf".
     */
    suspend fun downloadVpnConfig(token: String, profileId: Int): VpnDownload = withContext(Dispatchers.IO) {
        val conn = open("GET", "/api/v1/vpn/profiles/$profileId/download", token, null)
        val code = conn.responseCode
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.let {
            InputStreamReader(it, Charsets.UTF_8).use { reader -> reader.readText() }
        }.orEmpty()
        if (code !in 200..299) {
            throw IllegalStateException("HTTP $code: ${text.take(160).ifBlank { "ошибка скачивания" }}")
        }
        VpnDownload(fileNameFromResponse(conn, "vpn-$profileId.conf"), text)
    }

    private suspend fun array(method: String, path: String, token: String): JSONArray = withContext(Dispatchers.IO) {
        // An empty success body is read as an empty array. A body that is not a JSON array makes
        // the constructor throw.
        JSONArray(raw(method, path, token, null).ifBlank { "[]" })
    }

    private suspend fun obj(method: String, path: String, token: String?, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        // An empty reply, such as one from a DELETE, becomes an empty object.
        JSONObject(raw(method, path, token, body).ifBlank { "{}" })
    }

    private fun raw(method: String, path: String, token: String?, body: JSONObject?): String {
        val conn = open(method, path, token, body)
        if (body != null) {
            // doOutput must be set before outputStream is requested, and the body is fully written
            // before responseCode sends the request and waits for the reply.
            conn.doOutput = true
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
        }
        val code = conn.responseCode
        // errorStream can be null, and orEmpty turns that into "".
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.let {
            InputStreamReader(it, Charsets.UTF_8).use { reader -> reader.readText() }
        }.orEmpty()
        if (code !in 200..299) {
            // For example, a 401 reply of {"detail":"Not authenticated"} gives "HTTP 401: Not
            // authenticated". Without a usable detail, the first 180 characters of the body are
            // used, then a fixed fallback.
            val msg = runCatching { JSONObject(text).optString("detail") }.getOrNull().orEmpty()
                .ifBlank { text.take(180).ifBlank { "ошибка сервера" } }
            throw IllegalStateException("HTTP $code: $msg")
        }
        return text
    }

    private fun open(method: String, path: String, token: String?, body: JSONObject?): HttpURLConnection {
        val url = URL("https://api.example" + path)
        // Configuring the connection does not connect yet; the request goes out when raw or
        // downloadVpnConfig first touches the streams or responseCode.
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 35_000
            setRequestProperty("Accept", "application/json")
            // A Bearer header is added only for a non-blank token, and Content-Type is set only
            // when there is a body.
            if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) setRequestProperty("Content-Type", "application/json; charset=utf-8")
            doInput = true
        }
    }
}
