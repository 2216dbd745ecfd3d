/*
 * Wraps the cabinet's JSON HTTP endpoints for login, registration, profile lookup and profile
 * deletion. Each public method builds a path and an optional JSON body and passes them through get
 * or post to request. request runs the blocking HttpURLConnection call on Dispatchers.IO. It
 * returns the parsed reply on 2xx and throws IllegalStateException with the server's message
 * otherwise.
 */
package com.taldemex.cabinet

import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object RuStoreAuthApi {
    /**
     * Paths are appended to this string as they are, so each one must start with a slash.
     */
    private const val BaseUrl = "https://cabinet.example"

    /**
     * Login goes through post, which sends no Authorization header.
     */
    suspend fun login(clientCode: String, password: String): JSONObject {
        return post(
            "/api/v1/cabinet/login",
            JSONObject()
                .put("client_code", clientCode)
                .put("password", password),
        )
    }

    suspend fun registrationCaptcha(): JSONObject = get("/api/v1/cabinet/register/captcha", null)

    suspend fun register(
        phone: String,
        email: String,
        firstName: String,
        lastName: String,
        password: String,
        passwordConfirm: String,
        captchaToken: String,
        captchaAnswer: String,
    ): JSONObject {
        return post(
            "/api/v1/cabinet/register",
            JSONObject()
                .put("phone", phone)
                .put("email", email)
                .put("first_name", firstName)
                .put("last_name", lastName)
                .put("password", password)
                .put("password_confirm", passwordConfirm)
                .put("captcha_token", captchaToken)
                .put("captcha_answer", captchaAnswer),
        )
    }

    suspend fun me(token: String): JSONObject = get("/api/v1/cabinet/me", token)

    suspend fun deleteCaptcha(token: String): JSONObject = get("/api/v1/cabinet/profile/delete/captcha", token)

    /**
     * This calls request directly because post cannot carry a bearer token.
     */
    suspend fun deleteProfile(
        token: String,
        password: String,
        confirmation: String,
        captchaToken: String,
        captchaAnswer: String,
    ): JSONObject {
        return request(
            method = "POST",
            path = "/api/v1/cabinet/profile/delete",
            token = token,
            body = JSONObject()
                .put("password", password)
                .put("confirmation", confirmation)
                .put("captcha_token", captchaToken)
                .put("captcha_answer", captchaAnswer),
        )
    }

    internal suspend fun get(path: String, token: String?): JSONObject {
        return request("GET", path, token, null)
    }

    internal suspend fun post(path: String, body: JSONObject): JSONObject {
        return request("POST", path, null, body)
    }

    internal suspend fun request(
        method: String,
        path: String,
        token: String?,
        body: JSONObject?,
    ): JSONObject = withContext(Dispatchers.IO) {
        // Timeouts are in milliseconds: 7 s to connect and 12 s to read.
        val connection = (URL(BaseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 7000
            readTimeout = 12000
            setRequestProperty("Accept", "application/json")
            if (body != null) setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // A null or blank token leaves the Authorization header out.
            if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
            doInput = true
            if (body != null) {
                doOutput = true
                // The body is written and closed before responseCode is read.
                OutputStreamWriter(outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            }
        }
        // Reading responseCode sends the request and blocks until the status line arrives.
        val code = connection.responseCode
        // errorStream can be null when there is no error body, and text then falls back to an
        // empty string.
        val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
            ?.let { stream -> InputStreamReader(stream, Charsets.UTF_8).use { it.readText() } }
            .orEmpty()
        if (code !in 200..299) {
            // Prefer the server's "detail", then "message", else the bare status code.
            val detail = runCatching { JSONObject(text).optString("detail").ifBlank { JSONObject(text).optString("message") } }.getOrDefault("")
            // For a 404 with {"detail":"x"}, this throws "x". For a non-JSON or detail-less body,
            // it throws "HTTP 404".
            error(if (detail.isBlank()) "HTTP $code" else detail)
        }
        // An empty 2xx reply, such as a 204, gives an empty JSONObject. A non-JSON 2xx body makes
        // the JSONObject constructor throw.
        if (text.isBlank()) JSONObject() else JSONObject(text)
    }
}
