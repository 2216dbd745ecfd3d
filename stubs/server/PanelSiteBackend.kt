// Stand-in for panel.site.example, the workspace login: site.example creates a one-time login code for a
// signed-in user (issueLoginCode here), and the app exchanges it once for a fresh access token.
// It also holds the BGW moderation panel (/api/v1/bgw, bearer token required): posts, chat messages, client
// profiles with their ban/mute dates, and categories, in memory. Clients, posts and chat messages come from the
// cabinet side, which is not served here: addClient, addPost and addChatMessage stand in for it.
package stubs

import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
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

    private val clients = LinkedHashMap<Int, JSONObject>()
    private val posts = LinkedHashMap<Int, JSONObject>()
    private val chat = LinkedHashMap<Int, JSONObject>()
    private val categories = LinkedHashMap<Int, JSONObject>()
    private var lastId = 0

    /** A cabinet client with a default ad profile; returns its id. */
    @Synchronized fun addClient(displayName: String, phone: String = ""): Int = store(clients, JSONObject()
        .put("display_name", displayName).put("phone", phone).put("company_name", "").put("status_label", "")
        .put("trust_percent", 50).put("post_limit", 10).put("text_limit", 2000).put("is_verified", false)
        .put("is_ad_moderator", false).put("ad_links_allowed", false)
        .put("ad_banned_until", JSONObject.NULL).put("ad_muted_until", JSONObject.NULL))

    /** A publication of [clientId], waiting for moderation unless [status] says otherwise; returns its id. */
    @Synchronized fun addPost(clientId: Int, title: String, status: String = "pending"): Int = store(posts, JSONObject()
        .put("client_id", clientId).put("author_name", clients.getValue(clientId).getString("display_name"))
        .put("title", title).put("description", "").put("status", status).put("is_pinned", false).put("rating_boost", 0.0))

    /** A chat message of [clientId]; returns its id. */
    @Synchronized fun addChatMessage(clientId: Int, body: String): Int = store(chat, JSONObject()
        .put("client_id", clientId).put("author_name", clients.getValue(clientId).getString("display_name"))
        .put("body", body).put("is_hidden", false))

    /** A copy of the client, post, chat message or category with this id, or null when there is none. */
    @Synchronized fun record(id: Int): JSONObject? =
        (clients[id] ?: posts[id] ?: chat[id] ?: categories[id])?.let { JSONObject(it.toString()) }

    /** Category names in the order the panel lists them. */
    @Synchronized fun categoryNames(): List<String> = sortedCategories().map { it.getString("name") }

    fun handle(request: RecordedRequest): MockResponse {
        if (request.method == "POST" && request.path == "/api/v1/workspace/app-login-code/exchange") return exchange(request.jsonBody())
        val url = request.requestUrl ?: return notFound()
        val path = url.encodedPath
        if (path != "/api/v1/auth/me" && !path.startsWith("/api/v1/bgw/")) return notFound()
        val login = loginForToken(request.getHeader("Authorization")?.removePrefix("Bearer "))
            ?: return json(401, JSONObject().put("detail", "Not authenticated"))
        if (path == "/api/v1/auth/me") return json(200, JSONObject().put("login", login))
        return bgw(request.method.orEmpty(), path.removePrefix("/api/v1/bgw/").split("/"), url, request.jsonBody())
    }

    @Synchronized private fun bgw(method: String, parts: List<String>, url: HttpUrl, body: JSONObject): MockResponse {
        val id = parts.getOrNull(1)?.toIntOrNull()
        return when {
            method == "GET" && parts == listOf("posts") -> json(200, JSONArray(postList(url.queryParameter("status").orEmpty(), url.queryParameter("q").orEmpty())))
            method == "PATCH" && parts[0] == "posts" && id != null -> patchPost(id, body)
            method == "DELETE" && parts[0] == "posts" && id != null -> remove(posts, id)
            method == "GET" && parts == listOf("chat") -> json(200, JSONArray(chat.values.filter { !it.getBoolean("is_hidden") }))
            method == "POST" && parts == listOf("chat", "clear") -> {
                val visible = chat.values.filter { !it.getBoolean("is_hidden") }
                visible.forEach { it.put("is_hidden", true) }
                json(200, JSONObject().put("hidden", visible.size))
            }
            method == "DELETE" && parts[0] == "chat" && id != null -> remove(chat, id)
            method == "GET" && parts == listOf("clients") -> {
                val q = url.queryParameter("q").orEmpty().trim()
                json(200, JSONArray(clients.values.filter { client ->
                    listOf("display_name", "company_name", "phone").any { client.optString(it).contains(q, ignoreCase = true) }
                }))
            }
            method == "PATCH" && parts[0] == "profiles" && id != null -> patchProfile(id, body)
            method == "GET" && parts == listOf("categories") -> json(200, JSONArray(sortedCategories()))
            method == "POST" && parts == listOf("categories") -> createCategory(body.optString("name").trim())
            method == "PATCH" && parts[0] == "categories" && id != null -> patchCategory(id, body)
            else -> notFound()
        }
    }

    private fun store(table: MutableMap<Int, JSONObject>, record: JSONObject): Int {
        val id = ++lastId
        table[id] = record.put("id", id)
        return id
    }

    private fun remove(table: MutableMap<Int, JSONObject>, id: Int): MockResponse =
        if (table.remove(id) == null) notFound() else json(200, JSONObject().put("ok", true))

    /** Pinned posts first, then the newest; [status] matches exactly, [q] anywhere in title, text or author. */
    private fun postList(status: String, q: String): List<JSONObject> = posts.values
        .filter { status.isBlank() || it.getString("status") == status }
        .filter { post -> listOf("title", "description", "author_name").any { post.optString(it).contains(q.trim(), ignoreCase = true) } }
        .sortedWith(compareByDescending<JSONObject> { it.getBoolean("is_pinned") }.thenByDescending { it.getInt("id") })

    private fun patchPost(id: Int, body: JSONObject): MockResponse {
        val post = posts[id] ?: return notFound()
        val status = body.optString("status")
        if (body.has("status") && status !in listOf("pending", "published", "hidden")) return json(422, JSONObject().put("detail", "Неизвестный статус: $status"))
        if (body.has("status")) post.put("status", status)
        if (body.has("is_pinned")) post.put("is_pinned", body.getBoolean("is_pinned"))
        if (body.has("rating_boost")) post.put("rating_boost", body.getDouble("rating_boost"))
        return json(200, post)
    }

    /** Sets the profile fields the client has; a ban or mute date is an ISO instant or null. */
    private fun patchProfile(id: Int, body: JSONObject): MockResponse {
        val client = clients[id] ?: return notFound()
        for (key in body.keys()) {
            if (key == "id" || !client.has(key)) return json(422, JSONObject().put("detail", "Неизвестное поле: $key"))
            val value = body.get(key)
            if (key.endsWith("_until") && value != JSONObject.NULL && runCatching { Instant.parse(value.toString()) }.isFailure) {
                return json(422, JSONObject().put("detail", "Неверная дата: $value"))
            }
        }
        for (key in body.keys()) client.put(key, body.get(key))
        return json(200, client)
    }

    /** Lower display_order first, then the older category; new ones get 100. */
    private fun sortedCategories(): List<JSONObject> =
        categories.values.sortedWith(compareBy<JSONObject> { it.getInt("display_order") }.thenBy { it.getInt("id") })

    private fun createCategory(name: String): MockResponse {
        if (name.isBlank()) return json(422, JSONObject().put("detail", "Название категории пустое"))
        if (categories.values.any { it.getString("name").equals(name, ignoreCase = true) }) return json(409, JSONObject().put("detail", "Категория уже есть"))
        val id = store(categories, JSONObject().put("name", name).put("is_active", true).put("display_order", 100))
        return json(201, JSONObject().put("category", categories[id]).put("categories", JSONArray(sortedCategories())))
    }

    private fun patchCategory(id: Int, body: JSONObject): MockResponse {
        val category = categories[id] ?: return notFound()
        if (body.has("is_active")) category.put("is_active", body.getBoolean("is_active"))
        if (body.has("display_order")) category.put("display_order", body.getInt("display_order"))
        return json(200, JSONObject().put("category", category).put("categories", JSONArray(sortedCategories())))
    }

    private fun notFound(): MockResponse = json(404, JSONObject().put("detail", "Not Found"))

    private fun exchange(body: JSONObject): MockResponse {
        exchangeCalls.incrementAndGet()
        val login = codes.remove(body.optString("code").trim())
            ?: return json(400, JSONObject().put("detail", "Код не найден или уже использован"))
        val token = UUID.randomUUID().toString()
        tokens[token] = login
        return json(200, JSONObject().put("access_token", token).put("token_type", "bearer").put("user", JSONObject().put("login", login)))
    }
}
