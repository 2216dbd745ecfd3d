// Stand-in for panel.site.example, the workspace login: site.example creates a one-time login code for a
// signed-in user (issueLoginCode here), and the app exchanges it once for a fresh access token.
package stubs

import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class PanelSiteBackend {
    private val random = SecureRandom()
    private val codes = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, String>()
    val exchangeCalls = AtomicInteger()

    /** A new six-digit login code for [login], as the site shows it after sign-in. */
    fun issueLoginCode(login: String = "operator"): String {
        var code: String
        do code = (100_000 + random.nextInt(900_000)).toString() while (codes.putIfAbsent(code, login) != null)
        return code
    }

    /** The login an access token was issued to, or null for a token this server never issued. */
    fun loginForToken(token: String?): String? = token?.let { tokens[it] }

    fun handle(request: RecordedRequest): MockResponse = when {
        request.method == "POST" && request.path == "/api/v1/workspace/app-login-code/exchange" -> exchange(request.jsonBody())
        else -> json(404, JSONObject().put("detail", "Not Found"))
    }

    private fun exchange(body: JSONObject): MockResponse {
        exchangeCalls.incrementAndGet()
        val login = codes.remove(body.optString("code").trim())
            ?: return json(400, JSONObject().put("detail", "Код не найден или уже использован"))
        val token = UUID.randomUUID().toString()
        tokens[token] = login
        return json(200, JSONObject().put("access_token", token).put("token_type", "bearer").put("user", JSONObject().put("login", login)))
    }
}
