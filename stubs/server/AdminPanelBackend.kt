// Stand-in for admin-panel.example, the RU Mobile admin server: one-time login codes (issued by
// issueLoginCode, as the admin panel shows them) exchanged for access tokens, the signed-in user, and the
// RU Mobile config that the admin saves and the next load returns.
package stubs

import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class AdminPanelBackend {
    private val random = SecureRandom()
    private val codes = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, String>()

    /** The saved config, as the last save left it (empty until the first save). */
    @Volatile var config = JSONObject()

    /** A new six-digit login code for [username]. */
    fun issueLoginCode(username: String = "admin"): String {
        var code: String
        do code = (100_000 + random.nextInt(900_000)).toString() while (codes.putIfAbsent(code, username) != null)
        return code
    }

    fun handle(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty()
        return when {
            request.method == "POST" && path == "/api/v1/workspace/app-login-code/exchange" -> exchange(request.jsonBody())
            request.method == "GET" && path == "/api/v1/auth/me" ->
                user(request)?.let { json(200, JSONObject().put("username", it)) } ?: unauthorized()
            request.method == "GET" && path == "/api/v1/mobicomb/config" -> json(200, config)
            request.method == "POST" && path == "/api/v1/mobicomb/config" -> {
                if (user(request) == null) unauthorized() else {
                    config = request.jsonBody()
                    json(200, config)
                }
            }
            else -> json(404, JSONObject().put("detail", "Not Found"))
        }
    }

    private fun user(request: RecordedRequest): String? =
        request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }

    private fun unauthorized() = json(401, JSONObject().put("detail", "Требуется вход"))

    private fun exchange(body: JSONObject): MockResponse {
        val username = codes.remove(body.optString("code").trim())
            ?: return json(400, JSONObject().put("detail", "Код не найден или уже использован"))
        val token = UUID.randomUUID().toString()
        tokens[token] = username
        return json(200, JSONObject().put("access_token", token).put("token_type", "bearer"))
    }
}
