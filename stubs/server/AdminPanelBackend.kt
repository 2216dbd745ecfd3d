// Stand-in for admin-panel.example, the RU Mobile server: the admin login shared with the hub (one-time codes
// issued by login.issueLoginCode, exchanged for access tokens), the signed-in user, the RU Mobile config that the
// admin saves and the next load (admin's or store's) returns; the store's public API: phone orders, phone
// ratings and recommendations per device and client key; and the phone pictures, each a small generated image.
package stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

class AdminPanelBackend(val login: PanelSiteBackend) {

    /** The saved config, as the last save left it (empty until the first save). */
    @Volatile var config = JSONObject()

    /** The phone orders taken, each with its id. */
    val orders = CopyOnWriteArrayList<JSONObject>()

    /** The paths of the pictures served, in order. */
    val servedImages = CopyOnWriteArrayList<String>()

    /** Per device, each client key's rating and recommendation. */
    private val votes = ConcurrentHashMap<String, MutableMap<String, Pair<Int, Boolean>>>()

    fun handle(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty()
        return when {
            request.method == "POST" && path == "/api/v1/workspace/app-login-code/exchange" -> login.handle(request)
            request.method == "GET" && path == "/api/v1/auth/me" ->
                user(request)?.let { json(200, JSONObject().put("login", it)) } ?: unauthorized()
            request.method == "GET" && path == "/api/v1/mobicomb/config" -> json(200, config)
            request.method == "POST" && path == "/api/v1/mobicomb/config" -> {
                if (user(request) == null) unauthorized() else {
                    config = request.jsonBody()
                    json(200, config)
                }
            }
            request.method == "POST" && path == "/api/v1/public/phone-device-orders" -> order(request.jsonBody())
            request.method == "GET" && path.startsWith("/api/v1/public/mobicomb/phones/") && path.substringBefore("?").endsWith("/social") -> {
                val url = request.requestUrl!!
                json(200, stats(url.pathSegments[url.pathSize - 2], url.queryParameter("client_key").orEmpty()))
            }
            request.method == "POST" && path == "/api/v1/public/mobicomb/phone-social" -> vote(request.jsonBody())
            request.method == "GET" && path.startsWith("/media/phones/") && path.endsWith(".png") -> phoneImage(path)
            else -> json(404, JSONObject().put("detail", "Not Found"))
        }
    }

    private fun order(body: JSONObject): MockResponse {
        if (body.optString("name").isBlank() || body.optString("phone").isBlank()) {
            return json(422, JSONObject().put("detail", "Укажите имя и телефон"))
        }
        val stored = synchronized(orders) { JSONObject(body.toString()).put("id", orders.size + 1).also { orders.add(it) } }
        return json(201, JSONObject().put("request", JSONObject().put("id", stored.getInt("id")).put("status", "new")))
    }

    private fun vote(body: JSONObject): MockResponse {
        val deviceId = body.optString("device_id")
        val clientKey = body.optString("client_key")
        val rating = body.optInt("rating")
        if (deviceId.isBlank() || clientKey.isBlank() || rating !in 1..5) return json(422, JSONObject().put("detail", "Неверная оценка"))
        votes.getOrPut(deviceId) { ConcurrentHashMap() }[clientKey] = rating to body.optBoolean("recommend")
        return json(200, stats(deviceId, clientKey))
    }

    private fun stats(deviceId: String, clientKey: String): JSONObject {
        val all = votes[deviceId].orEmpty()
        val mine = all[clientKey]
        return JSONObject()
            .put("device_id", deviceId)
            .put("average_rating", if (all.isEmpty()) 0.0 else all.values.map { it.first }.average())
            .put("rating_count", all.size)
            .put("recommendation_count", all.values.count { it.second })
            .put("my_rating", mine?.first ?: 0)
            .put("my_recommended", mine?.second ?: false)
    }

    /** A small phone picture: a body in a colour of the name, with a dark screen. */
    private fun phoneImage(path: String): MockResponse {
        val image = BufferedImage(48, 96, BufferedImage.TYPE_INT_ARGB)
        image.createGraphics().apply {
            color = java.awt.Color(0x404040 or (path.hashCode() and 0xBFBFBF))
            fillRoundRect(0, 0, 48, 96, 14, 14)
            color = java.awt.Color(0x1B2430)
            fillRoundRect(4, 6, 40, 84, 8, 8)
            dispose()
        }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        servedImages.add(path)
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(bytes))
    }

    private fun user(request: RecordedRequest): String? =
        login.loginForToken(request.getHeader("Authorization")?.removePrefix("Bearer "))

    private fun unauthorized() = json(401, JSONObject().put("detail", "Требуется вход"))
}
