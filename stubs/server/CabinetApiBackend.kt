// Stand-in for cabinet-api.example, the client cabinet's server (routes under /api/v1/cabinet): accounts made by
// registration (checked against the server's own captcha) or by a test's call, bearer tokens issued at login,
// and each account's VPN (security mode, WireGuard config), service requests, cinema codes and managed services,
// its finances (entries, categories, savings goals, calendar shares, finance control on or off),
// its TV player (route mode, categories of channels, settings) and the streams of the channels' routes,
// its profile (fields, password, deletion behind a captcha), links of TV players by the codes they show, social
// links and QR short links.
// VIP is off unless a test's own call sets it. Each tab adds its endpoints as one block, chained in cabinet().
// The Clients+Users admin (routes under /api/v1, admin() below) works on the same accounts with the admin login
// shared with the hub ([login]'s codes and tokens): each account's admin profile, details, password reset and
// deletion, and the workspace accounts (one per segment) with their passwords.
package stubs

import java.security.SecureRandom
import java.time.LocalDate
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class CabinetApiBackend(val login: PanelSiteBackend) {
    class Account(val id: Int, var phone: String, var email: String, val firstName: String, val lastName: String, var password: String) {
        var vip = false
        var securityMode = "millo_vpn"
        var vpnConfigText = wireGuardConfig(id)
        /** A config URL handed out instead of the text (a nordlane.example path), blank for none. */
        var vpnConfigUrl = ""
        val serviceRequests = mutableListOf<JSONObject>()
        val cinemaCodes = mutableListOf<String>()
        val managedServices = mutableListOf<JSONObject>()
        /** The profile fields saved by PATCH /profile (a null clears a field). */
        val profile = JSONObject()
        val socialLinks = linkedMapOf<String, JSONObject>()
        val shortLinks = mutableListOf<JSONObject>()
        var financeConsent = false
        val entries = mutableListOf<JSONObject>()
        val categories = mutableListOf<JSONObject>()
        val goals = mutableListOf<JSONObject>()
        /** The accounts the calendar is shared with, as channels {id, name, fingerprint}. */
        val channels = mutableListOf<JSONObject>()
        /** The token of the last NFC wait, blank before one. */
        var nfcToken = ""
        /** The TV player: its route mode, categories ({title, channels}) and the settings the cabinet saves for it. */
        var playerRouteMode = "direct:origin_redirect"
        val playerCategories = JSONArray()
        var playerSettings = JSONObject()

        fun client(): JSONObject = JSONObject().put("id", id).put("phone", phone).put("email", email)
            .put("first_name", firstName).put("last_name", lastName).put("full_name", "$firstName $lastName".trim()).put("is_vip", vip)
            .also { client -> profile.keys().forEach { client.put(it, profile.get(it)) } }

        fun expenses(): JSONObject = JSONObject().put("finance_consent", financeConsent).put("entries", JSONArray(entries))
            .put("categories", JSONArray(categories)).put("goals", JSONArray(goals)).put("channels", JSONArray(channels))
        fun player(): JSONObject = JSONObject().put("route_mode", playerRouteMode).put("categories", playerCategories).put("settings", playerSettings)

        fun vpn(): JSONObject = JSONObject().put("security_mode", securityMode).also { if (vpnConfigUrl.isNotBlank()) it.put("config_url", vpnConfigUrl) }
    }

    private val random = SecureRandom()
    private val ids = AtomicInteger()
    private val accounts = mutableListOf<Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val captchas = mutableMapOf<String, String>()
    /** The captcha questions issued, oldest first. */
    val captchaQuestions: MutableList<String> = CopyOnWriteArrayList()
    /** The codes TV players showed (issuePlayerCode), each with the account that authorized it, null while waiting. */
    val playerCodes = mutableMapOf<String, Account?>()
    private val serviceTypes = JSONArray().put(JSONObject().put("code", "expert_care").put("title", "Экспертная забота"))

    @Synchronized fun addAccount(phone: String, password: String, email: String = "", firstName: String = "Анна", lastName: String = "Ким"): Account =
        Account(ids.incrementAndGet(), phone, email, firstName, lastName, password).also { accounts += it }

    @Synchronized fun account(phone: String): Account? = accounts.firstOrNull { it.phone == phone }

    /** The account a login token was issued to, or null for a token this server doesn't accept. */
    @Synchronized fun accountForToken(token: String?): Account? = tokens[token]

    /** Ends every session of [account]: its tokens are refused from now on. */
    @Synchronized fun endSessions(account: Account) = tokens.values.removeAll { it === account }

    @Synchronized fun addManagedService(account: Account, name: String, status: String, paidUntil: String) {
        account.managedServices += JSONObject().put("id", ids.incrementAndGet()).put("name", name).put("status", status).put("paid_until", paidUntil)
    }

    /** A stream route of a TV channel, served at its url: "plays" (silent WAV), "broken" (an HTML page, no stream) or "down" (503). */
    class TvRoute(val url: String) {
        @Volatile var state = "plays"
        @Volatile var requests = 0
    }

    val tvRoutes = mutableMapOf<String, TvRoute>()

    /** Adds a channel to the account's TV [category] (made when missing) with one route per mode of [modes], returned in that order. */
    @Synchronized fun addTvChannel(account: Account, category: String, name: String, vararg modes: String): List<TvRoute> {
        val id = ids.incrementAndGet()
        val routes = modes.map { mode -> TvRoute("https://cabinet-api.example/tv/$id/$mode").also { tvRoutes[it.url] = it } }
        val categoryJson = (0 until account.playerCategories.length()).map { account.playerCategories.getJSONObject(it) }.firstOrNull { it.getString("title") == category }
            ?: JSONObject().put("title", category).put("channels", JSONArray()).also { account.playerCategories.put(it) }
        categoryJson.getJSONArray("channels").put(JSONObject().put("id", id).put("name", name)
            .put("routes", JSONArray(modes.indices.map { JSONObject().put("mode", modes[it]).put("url", routes[it].url) })))
        return routes
    }

    /** A login code as a TV player shows it (on screen and as a QR code), waiting for a cabinet to authorize it. */
    @Synchronized fun issuePlayerCode(): String = (100000 + random.nextInt(900000)).toString().also { playerCodes[it] = null }

    @Synchronized fun handle(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().substringBefore("?")
        return when {
            path.startsWith("/api/v1/cabinet/") -> cabinet(request.method.orEmpty(), path.removePrefix("/api/v1/cabinet"), request)
            path.startsWith("/tv/") -> tvStream(path)
            path.startsWith("/api/v1/") -> admin(request)
            else -> notFound()
        }
    }

    private fun cabinet(method: String, route: String, request: RecordedRequest): MockResponse {
        val body = request.jsonBody()
        anonymous(method, route, body)?.let { return it }
        val account = tokens[request.getHeader("Authorization").orEmpty().removePrefix("Bearer ").trim()]
            ?: return json(401, JSONObject().put("detail", "Сессия истекла, войдите снова"))
        return shell(method, route, account)
            ?: vpn(method, route, body, account)
            ?: services(method, route, body, account)
            ?: finances(method, route, body, account)
            ?: tv(method, route, body, account)
            ?: ads(method, route, body, account, request)
            ?: profile(method, route, body, account)
            ?: notFound()
    }

    // Login and registration.
    private fun anonymous(method: String, route: String, body: JSONObject): MockResponse? = when {
        method == "POST" && route == "/login" -> {
            val code = body.optString("client_code").trim()
            val account = accounts.firstOrNull { (it.phone == code || (it.email.isNotBlank() && it.email == code)) && it.password == body.optString("password") }
            if (account == null) json(401, JSONObject().put("detail", "Неверный телефон или пароль")) else session(200, account)
        }
        method == "GET" && route == "/register/captcha" -> captcha()
        method == "POST" && route == "/register" -> register(body)
        else -> null
    }

    private fun register(body: JSONObject): MockResponse {
        val phone = body.optString("phone").trim()
        val password = body.optString("password")
        return when {
            captchas.remove(body.optString("captcha_token")) != body.optString("captcha_answer").trim() -> error(400, "Неверный ответ на капчу")
            phone.isBlank() || password.isBlank() -> error(422, "Укажите телефон и пароль")
            password != body.optString("password_confirm") -> error(400, "Пароли не совпадают")
            accounts.any { it.phone == phone } -> error(409, "Этот телефон уже зарегистрирован")
            else -> session(201, addAccount(phone, password, body.optString("email").trim(), body.optString("first_name").trim(), body.optString("last_name").trim()))
        }
    }

    private fun captcha(): MockResponse {
        val a = 1 + random.nextInt(9)
        val b = 1 + random.nextInt(9)
        val token = UUID.randomUUID().toString()
        captchas[token] = (a + b).toString()
        captchaQuestions += "$a + $b = ?"
        return json(200, JSONObject().put("captcha_token", token).put("question", "$a + $b = ?"))
    }

    private fun session(status: Int, account: Account): MockResponse {
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return json(status, JSONObject().put("access_token", token).put("token_type", "bearer").put("client", account.client()))
    }

    // The cabinet's own data: the me payload, expenses (the Finances tab's) and the service catalogue.
    private fun shell(method: String, route: String, account: Account): MockResponse? = when {
        method == "GET" && route == "/me" -> json(200, JSONObject()
            .put("client", account.client())
            .put("vpn", account.vpn())
            .put("service_requests", JSONArray(account.serviceRequests))
            .put("managed_services", JSONArray(account.managedServices))
            .put("player", account.player())
            .put("social_links", JSONArray(account.socialLinks.values))
            .put("short_links", JSONArray(account.shortLinks)))
        method == "GET" && route == "/expenses" -> json(200, account.expenses())
        method == "GET" && route == "/service-types" -> json(200, serviceTypes)
        else -> null
    }

    // VPN tab.
    private fun vpn(method: String, route: String, body: JSONObject, account: Account): MockResponse? = when {
        method == "PATCH" && route == "/vpn/security-mode" -> {
            val mode = body.optString("security_mode")
            if (mode !in setOf("millo_vpn", "forpost")) error(400, "Неизвестный режим безопасности") else {
                account.securityMode = mode
                json(200, account.vpn())
            }
        }
        method == "GET" && route == "/vpn/config" ->
            MockResponse().setResponseCode(200).setHeader("Content-Type", "text/plain; charset=utf-8").setBody(account.vpnConfigText)
        else -> null
    }

    // Services tab.
    private fun services(method: String, route: String, body: JSONObject, account: Account): MockResponse? = when {
        method == "POST" && route == "/service-requests" -> {
            val type = body.optString("service_type")
            when {
                (0 until serviceTypes.length()).none { serviceTypes.getJSONObject(it).getString("code") == type } -> error(400, "Неизвестная услуга")
                body.optString("message").isBlank() -> error(422, "Опишите, что нужно сделать")
                else -> {
                    val item = JSONObject().put("id", ids.incrementAndGet()).put("service_type", type).put("message", body.optString("message"))
                        .put("payload_text", body.optString("payload_text")).put("status", "new")
                    account.serviceRequests += item
                    json(201, item)
                }
            }
        }
        method == "DELETE" && route.startsWith("/service-requests/") -> {
            val id = route.substringAfterLast("/").toIntOrNull()
            if (account.serviceRequests.removeAll { it.getInt("id") == id }) json(200, JSONObject().put("ok", true)) else error(404, "Заявка не найдена")
        }
        method == "POST" && route == "/cinema-code" -> {
            val code = body.optString("code").trim()
            if (code.isBlank()) error(422, "Введите код") else {
                account.cinemaCodes += code
                json(200, JSONObject().put("ok", true))
            }
        }
        else -> null
    }

    // Home tab (/ad): publications with their pins, ratings, author reactions, recommendations and comments; trust in
    // authors; the common chat; polls; friendships and direct messages. Each reply carries what the next screen shows.
    private class Publication(val id: Int, val author: Account, var fields: JSONObject) {
        var pinned = false
        val ratings = mutableMapOf<Int, Int>()
        val reactions = mutableMapOf<Int, String>()
        val recommendations = mutableMapOf<Int, String>()
    }
    private class Comment(val id: Int, val publication: Publication, val author: Account, val parentId: Int?, var body: String) {
        val reactions = mutableMapOf<Int, String>()
    }
    private class Poll(val id: Int, val author: Account, val question: String, val options: List<Pair<Int, String>>) {
        val votes = mutableMapOf<Int, Int>()
    }
    private class Friendship(val id: Int, val from: Account, val to: Account) { var status = "pending" }
    private class Message(val id: Int, val from: Account, val to: Account?, val body: String)

    private val publications = mutableListOf<Publication>()
    private val comments = mutableListOf<Comment>()
    private val trust = mutableMapOf<Pair<Int, Int>, Int>()
    private val chat = mutableListOf<Message>()
    private val polls = mutableListOf<Poll>()
    private val friendships = mutableListOf<Friendship>()
    private val directMessages = mutableListOf<Message>()
    private val publicationKeys = listOf(
        "title", "category", "price_krw", "description", "contact_phone", "address_text", "map_query", "title_effect", "category_effect",
        "title_font", "description_font", "inline_font", "title_color", "category_color", "description_color", "container_color",
        "container_alpha", "container_effect", "inline_target", "inline_effect", "inline_color",
    )

    /** The stored fields of the publication titled [title], as the app last sent them; null when there is none. */
    @Synchronized fun publication(title: String): JSONObject? = publications.firstOrNull { it.fields.optString("title") == title }?.fields

    private fun ads(method: String, route: String, body: JSONObject, account: Account, request: RecordedRequest): MockResponse? {
        if (!route.startsWith("/ad/")) return null
        val part = route.removePrefix("/ad/").split("/")
        val id = part.getOrNull(1)?.toIntOrNull()
        return when {
            method == "GET" && route == "/ad/feed" ->
                json(200, feed(account, request.requestUrl?.queryParameter("category"), request.requestUrl?.queryParameter("q")))
            method == "POST" && route == "/ad/publications" -> savePublication(Publication(ids.incrementAndGet(), account, JSONObject()), body, account, 201)
            part[0] == "publications" && id != null -> publicationAction(method, part.getOrNull(2), id, body, account)
            part[0] == "comments" && id != null -> commentAction(method, part.getOrNull(2), id, body, account)
            method == "POST" && part[0] == "profiles" && part.getOrNull(2) == "trust" && id != null -> {
                val percent = body.optInt("rating_percent", -1)
                when {
                    accounts.none { it.id == id } -> error(404, "Профиль не найден")
                    percent !in 0..100 -> error(422, "Доверие от 0 до 100")
                    trust.containsKey(account.id to id) -> error(409, "Доверие уже оценено")
                    else -> { trust[account.id to id] = percent; json(200, feed(account)) }
                }
            }
            part[0] == "chat" -> chatAction(method, id, body, account)
            part[0] == "polls" -> pollAction(method, id, part.getOrNull(2), body, account)
            part[0] == "friends" -> friendAction(method, id, body, account)
            part[0] == "messages" -> messageAction(method, part.getOrNull(1), body, account)
            else -> null
        }
    }

    private fun savePublication(publication: Publication, body: JSONObject, account: Account, status: Int): MockResponse {
        if (body.optString("title").isBlank()) return error(422, "Укажите заголовок")
        publication.fields = JSONObject().also { fields -> publicationKeys.forEach { fields.put(it, body.opt(it) ?: JSONObject.NULL) } }
        if (publication !in publications) publications += publication
        return json(status, feed(account))
    }

    private fun publicationAction(method: String, action: String?, id: Int, body: JSONObject, account: Account): MockResponse {
        val publication = publications.firstOrNull { it.id == id } ?: return error(404, "Публикация не найдена")
        val own = publication.author === account
        return when {
            method == "PATCH" && action == null && !own -> error(404, "Публикация не найдена")
            method == "PATCH" && action == null && body.has("is_pinned") -> { publication.pinned = body.getBoolean("is_pinned"); json(200, feed(account)) }
            method == "PATCH" && action == null -> savePublication(publication, body, account, 200)
            method == "DELETE" && action == null && own -> {
                publications.remove(publication)
                comments.removeAll { it.publication === publication }
                json(200, feed(account))
            }
            method == "POST" && action == "comments" -> {
                val parent = body.optInt("parent_comment_id").takeIf { it > 0 }
                when {
                    body.optString("body").isBlank() -> error(422, "Введите комментарий")
                    parent != null && comments.none { it.id == parent && it.publication === publication } -> error(404, "Комментарий не найден")
                    else -> { comments += Comment(ids.incrementAndGet(), publication, account, parent, body.optString("body")); json(201, feed(account)) }
                }
            }
            method == "POST" && action == "rating" -> once(publication.ratings, account, body.optInt("rating").takeIf { it in 1..10 }, "Оценка уже поставлена")
            method == "POST" && action == "reaction" ->
                once(publication.reactions, account, body.optString("value").takeIf { it in setOf("like", "dislike") }, "Реакция уже сохранена")
            method == "POST" && action == "recommendation" ->
                once(publication.recommendations, account, body.optString("value").takeIf { it in setOf("recommend", "not_recommend") }, "Мнение уже сохранено")
            else -> error(404, "Публикация не найдена")
        }
    }

    /** Records [value] as [account]'s one answer in [answers]; a second answer is refused with [repeated]. */
    private fun <T> once(answers: MutableMap<Int, T>, account: Account, value: T?, repeated: String): MockResponse = when {
        value == null -> error(422, "Недопустимое значение")
        answers.containsKey(account.id) -> error(409, repeated)
        else -> { answers[account.id] = value; json(200, feed(account)) }
    }

    private fun commentAction(method: String, action: String?, id: Int, body: JSONObject, account: Account): MockResponse {
        val comment = comments.firstOrNull { it.id == id } ?: return error(404, "Комментарий не найден")
        return when {
            method == "POST" && action == "reaction" -> {
                val value = body.optString("value")
                if (value !in setOf("like", "dislike")) error(422, "Недопустимое значение") else { comment.reactions[account.id] = value; json(200, feed(account)) }
            }
            comment.author !== account || action != null -> error(404, "Комментарий не найден")
            method == "PATCH" && body.optString("body").isBlank() -> error(422, "Введите комментарий")
            method == "PATCH" -> { comment.body = body.optString("body"); json(200, feed(account)) }
            method == "DELETE" -> {
                val gone = mutableSetOf(comment.id)
                while (gone.addAll(comments.filter { it.parentId in gone }.map { it.id })) continue
                comments.removeAll { it.id in gone }
                json(200, feed(account))
            }
            else -> error(404, "Комментарий не найден")
        }
    }

    private fun feed(viewer: Account, category: String? = null, query: String? = null): JSONObject {
        val shown = publications
            .filter { category.isNullOrBlank() || it.fields.optString("category") == category }
            .filter { query.isNullOrBlank() || listOf("title", "description").any { key -> it.fields.optString(key).contains(query, ignoreCase = true) } }
            .sortedWith(compareByDescending<Publication> { it.pinned }.thenByDescending { it.id })
        return JSONObject()
            .put("categories", JSONArray(publications.map { it.fields.optString("category") }.filter { it.isNotBlank() }.distinct().sorted()))
            .put("items", JSONArray(shown.map { publicationJson(it, viewer) }))
    }

    private fun publicationJson(publication: Publication, viewer: Account): JSONObject {
        val ratings = publication.ratings.values
        return JSONObject(publication.fields.toString())
            .put("id", publication.id)
            .put("is_pinned", publication.pinned)
            .put("author", person(publication.author, viewer))
            .put("rating_average", if (ratings.isEmpty()) 0.0 else ratings.average())
            .put("rating_count", ratings.size)
            .put("my_rating", publication.ratings[viewer.id] ?: 0)
            .put("my_reaction", publication.reactions[viewer.id] ?: "")
            .put("recommend_count", publication.recommendations.values.count { it == "recommend" })
            .put("not_recommend_count", publication.recommendations.values.count { it == "not_recommend" })
            .put("comments_count", comments.count { it.publication === publication })
            .put("comments", JSONArray(commentTree(publication, null, viewer)))
    }

    private fun commentTree(publication: Publication, parentId: Int?, viewer: Account): List<JSONObject> =
        comments.filter { it.publication === publication && it.parentId == parentId }.map { comment ->
            JSONObject().put("id", comment.id).put("body", comment.body).put("author", person(comment.author, viewer))
                .put("is_mine", comment.author === viewer)
                .put("likes", comment.reactions.values.count { it == "like" })
                .put("dislikes", comment.reactions.values.count { it == "dislike" })
                .put("replies", JSONArray(commentTree(publication, comment.id, viewer)))
        }

    /** A client as others see them: name, the mean trust others gave them, and [viewer]'s own trust in them. */
    private fun person(account: Account, viewer: Account): JSONObject {
        val given = trust.filterKeys { it.second == account.id }.values
        return JSONObject().put("id", account.id).put("display_name", "${account.firstName} ${account.lastName}".trim())
            .put("trust_percent", if (given.isEmpty()) JSONObject.NULL else given.average().toInt())
            .put("my_trust", trust[viewer.id to account.id] ?: JSONObject.NULL)
    }

    private fun chatAction(method: String, id: Int?, body: JSONObject, account: Account): MockResponse = when {
        method == "GET" && id == null -> json(200, chatItems(account))
        method == "POST" && id == null && body.optString("body").isBlank() -> error(422, "Введите сообщение")
        method == "POST" && id == null -> { chat += Message(ids.incrementAndGet(), account, null, body.optString("body")); json(201, chatItems(account)) }
        method == "DELETE" && chat.removeAll { it.id == id && it.from === account } -> json(200, chatItems(account))
        else -> error(404, "Сообщение не найдено")
    }

    private fun chatItems(viewer: Account) = JSONObject().put("items", JSONArray(chat.map { messageJson(it, viewer) }))

    private fun messageJson(message: Message, viewer: Account): JSONObject =
        JSONObject().put("id", message.id).put("body", message.body).put("author", person(message.from, viewer)).put("is_mine", message.from === viewer)

    private fun pollAction(method: String, id: Int?, action: String?, body: JSONObject, account: Account): MockResponse {
        val poll = polls.firstOrNull { it.id == id }
        return when {
            method == "GET" && id == null -> json(200, pollItems(account))
            method == "POST" && id == null -> {
                val options = body.optJSONArray("options")?.let { list -> List(list.length()) { list.optString(it).trim() } }.orEmpty().filter { it.isNotEmpty() }
                if (body.optString("question").isBlank() || options.size < 2) error(422, "Укажите вопрос и минимум два варианта") else {
                    polls += Poll(ids.incrementAndGet(), account, body.optString("question"), options.map { ids.incrementAndGet() to it })
                    json(201, pollItems(account))
                }
            }
            poll == null -> error(404, "Опрос не найден")
            method == "POST" && action == "vote" -> when {
                poll.options.none { it.first == body.optInt("option_id") } -> error(404, "Вариант не найден")
                poll.votes.containsKey(account.id) -> error(409, "Голос уже сохранён")
                else -> { poll.votes[account.id] = body.optInt("option_id"); json(200, pollItems(account)) }
            }
            method == "DELETE" && action == null && poll.author === account -> { polls.remove(poll); json(200, pollItems(account)) }
            else -> error(404, "Опрос не найден")
        }
    }

    private fun pollItems(viewer: Account) = JSONObject().put("items", JSONArray(polls.map { poll ->
        JSONObject().put("id", poll.id).put("question", poll.question).put("is_mine", poll.author === viewer)
            .put("my_option_id", poll.votes[viewer.id] ?: JSONObject.NULL)
            .put("options", JSONArray(poll.options.map { (optionId, text) ->
                JSONObject().put("id", optionId).put("text", text).put("votes", poll.votes.values.count { it == optionId })
            }))
    }))

    private fun friendAction(method: String, id: Int?, body: JSONObject, account: Account): MockResponse {
        val friendship = friendships.firstOrNull { it.id == id && (it.from === account || it.to === account) }
        return when {
            method == "GET" && id == null -> json(200, friendItems(account))
            method == "POST" && id != null -> {
                val target = accounts.firstOrNull { it.id == id }
                when {
                    target == null || target === account -> error(404, "Клиент не найден")
                    friendships.any { setOf(it.from, it.to) == setOf(account, target) } -> error(409, "Заявка уже отправлена")
                    else -> { friendships += Friendship(ids.incrementAndGet(), account, target); json(201, friendItems(account)) }
                }
            }
            friendship == null -> error(404, "Заявка не найдена")
            method == "PATCH" && body.optString("status") == "accepted" && friendship.to === account -> {
                friendship.status = "accepted"
                json(200, friendItems(account))
            }
            method == "DELETE" -> { friendships.remove(friendship); json(200, friendItems(account)) }
            else -> error(400, "Заявку может принять только получатель")
        }
    }

    private fun friendItems(viewer: Account): JSONObject {
        fun row(friendship: Friendship) = JSONObject().put("id", friendship.id).put("status", friendship.status)
            .put("client", person(if (friendship.from === viewer) friendship.to else friendship.from, viewer))
        return JSONObject()
            .put("friends", JSONArray(friendships.filter { it.status == "accepted" && (it.from === viewer || it.to === viewer) }.map(::row)))
            .put("requests", JSONArray(friendships.filter { it.status == "pending" && it.to === viewer }.map(::row)))
    }

    private fun messageAction(method: String, key: String?, body: JSONObject, account: Account): MockResponse {
        val number = key?.toIntOrNull()
        return when {
            method == "GET" && key == "threads" -> {
                val threads = directMessages.filter { it.from === account || it.to === account }.reversed()
                    .distinctBy { if (it.from === account) it.to else it.from }
                json(200, JSONObject().put("items", JSONArray(threads.map {
                    JSONObject().put("client", person(if (it.from === account) it.to!! else it.from, account)).put("last_message", messageJson(it, account))
                })))
            }
            number == null -> error(404, "Not Found")
            method == "DELETE" -> {
                val message = directMessages.firstOrNull { it.id == number && it.from === account } ?: return error(404, "Сообщение не найдено")
                directMessages.remove(message)
                json(200, thread(account, message.to!!))
            }
            else -> {
                val target = accounts.firstOrNull { it.id == number } ?: return error(404, "Клиент не найден")
                when {
                    method == "GET" -> json(200, thread(account, target))
                    method == "POST" && body.optString("body").isBlank() -> error(422, "Введите сообщение")
                    method == "POST" -> { directMessages += Message(ids.incrementAndGet(), account, target, body.optString("body")); json(201, thread(account, target)) }
                    else -> error(404, "Not Found")
                }
            }
        }
    }

    private fun thread(viewer: Account, other: Account) = JSONObject().put("items", JSONArray(directMessages
        .filter { (it.from === viewer && it.to === other) || (it.from === other && it.to === viewer) }
        .map { messageJson(it, viewer) }))

    // Profile tab: the profile, password, deletion, TV player login and settings, social and short links.
    private fun profile(method: String, route: String, body: JSONObject, account: Account): MockResponse? = when {
        method == "PATCH" && route == "/profile" -> {
            body.keys().forEach { key ->
                when {
                    key == "phone" -> if (!body.isNull(key)) account.phone = body.getString(key)
                    key == "email" -> account.email = if (body.isNull(key)) "" else body.getString(key)
                    body.isNull(key) -> account.profile.remove(key)
                    else -> account.profile.put(key, body.get(key))
                }
            }
            json(200, account.client())
        }
        method == "POST" && route == "/password" -> when {
            body.optString("old_password") != account.password -> error(400, "Неверный текущий пароль")
            body.optString("new_password").isBlank() -> error(422, "Укажите новый пароль")
            else -> {
                account.password = body.optString("new_password")
                json(200, JSONObject().put("ok", true))
            }
        }
        method == "GET" && route == "/profile/delete/captcha" -> captcha()
        method == "POST" && route == "/profile/delete" -> when {
            captchas.remove(body.optString("captcha_token")) != body.optString("captcha_answer").trim() -> error(400, "Неверный ответ на капчу")
            body.optString("password") != account.password -> error(400, "Неверный пароль")
            body.optString("confirmation").trim() != "УДАЛИТЬ" -> error(400, "Подтвердите удаление словом УДАЛИТЬ")
            else -> {
                accounts.remove(account)
                endSessions(account)
                json(200, JSONObject().put("ok", true))
            }
        }
        method == "POST" && route == "/player-qr/authorize" -> {
            val code = body.optString("code").trim()
            if (!playerCodes.containsKey(code) || playerCodes[code] != null) error(404, "Код ТВ не найден или уже использован") else {
                playerCodes[code] = account
                json(200, JSONObject().put("ok", true))
            }
        }
        method == "PUT" && route.startsWith("/ad/social-links/") -> {
            val platform = route.substringAfterLast("/")
            if (body.optString("url").isBlank()) error(422, "Укажите ссылку") else {
                account.socialLinks[platform] = JSONObject().put("platform", platform).put("url", body.optString("url")).put("label", body.optString("label"))
                json(200, account.socialLinks.getValue(platform))
            }
        }
        method == "DELETE" && route.startsWith("/ad/social-links/") ->
            if (account.socialLinks.remove(route.substringAfterLast("/")) != null) json(200, JSONObject().put("ok", true)) else error(404, "Ссылка не найдена")
        method == "POST" && route == "/ad/short-links" -> {
            val slug = body.optString("slug").trim()
            val target = body.optString("target_url").trim()
            when {
                !slug.matches(Regex("[A-Za-z0-9_-]{3,64}")) -> error(422, "Короткое имя: 3-64 латинских буквы, цифры, - или _")
                !target.startsWith("https://") && !target.startsWith("http://") -> error(422, "Ссылка должна начинаться с http:// или https://")
                accounts.any { other -> other.shortLinks.any { it.getString("slug") == slug } } -> error(409, "Это короткое имя уже занято")
                else -> {
                    val item = JSONObject().put("id", ids.incrementAndGet()).put("slug", slug).put("target_url", target)
                        .put("public_url", "https://cabinet-api.example/s/$slug").put("qr_style", if (account.vip) "vip" else "standard")
                        .put("expires_at", if (account.vip) JSONObject.NULL else LocalDate.now().plusDays(30).toString())
                    account.shortLinks += item
                    json(201, JSONObject().put("short_link", item))
                }
            }
        }
        method == "DELETE" && route.startsWith("/ad/short-links/") -> {
            val id = route.substringAfterLast("/").toIntOrNull()
            if (account.shortLinks.removeAll { it.getInt("id") == id }) json(200, JSONObject().put("ok", true)) else error(404, "Ссылка не найдена")
        }
        else -> null
    }

    // Finances tab: amounts in whole KRW, income negative; a savings entry adds to its goal's saved_krw.
    private fun finances(method: String, route: String, body: JSONObject, account: Account): MockResponse? {
        val id = route.substringAfterLast("/").toIntOrNull()
        return when {
            method == "POST" && route == "/finance-consent" -> {
                account.financeConsent = true
                json(200, JSONObject().put("finance_consent", true))
            }
            method == "DELETE" && route == "/finance-consent" -> if (body.optString("password") != account.password) error(400, "Неверный пароль") else {
                account.financeConsent = false
                account.entries.clear(); account.categories.clear(); account.goals.clear()
                json(200, JSONObject().put("finance_consent", false))
            }
            method == "POST" && route == "/expenses" -> if (body.optInt("amount_krw") == 0) error(422, "Укажите сумму") else {
                val entry = JSONObject().put("id", ids.incrementAndGet())
                account.entries += entry
                json(201, writeEntry(entry, body))
            }
            method == "POST" && route == "/expenses/share" -> {
                val lookup = body.optString("lookup").trim()
                val other = accounts.firstOrNull { it !== account && lookup.isNotBlank() && (it.phone == lookup || it.email == lookup) }
                    ?: return error(404, "Клиент не найден")
                if (account.channels.none { it.getString("id") == "share-${other.id}" }) account.channels += JSONObject().put("id", "share-${other.id}")
                    .put("name", other.client().getString("full_name")).put("fingerprint", "%08X".format(random.nextInt()))
                json(200, JSONObject().put("ok", true))
            }
            method == "POST" && route == "/expenses/nfc/wait" -> {
                account.nfcToken = UUID.randomUUID().toString().take(8)
                json(200, JSONObject().put("token", account.nfcToken))
            }
            method == "PATCH" && route.startsWith("/expenses/") ->
                account.entries.firstOrNull { it.getInt("id") == id }?.let { json(200, writeEntry(it, body)) } ?: error(404, "Операция не найдена")
            method == "DELETE" && route.startsWith("/expenses/") ->
                if (account.entries.removeAll { it.getInt("id") == id }) json(200, JSONObject().put("ok", true)) else error(404, "Операция не найдена")
            method == "POST" && route == "/expense-categories" -> if (body.optString("name").isBlank()) error(422, "Укажите название") else {
                val category = JSONObject().put("id", ids.incrementAndGet()).put("name", body.optString("name")).put("color", body.optString("color"))
                account.categories += category
                json(201, category)
            }
            method == "DELETE" && route.startsWith("/expense-categories/") -> if (!account.categories.removeAll { it.getInt("id") == id }) error(404, "Категория не найдена") else {
                account.entries.filter { it.optInt("category_id") == id }.forEach { it.remove("category_id") }
                json(200, JSONObject().put("ok", true))
            }
            method == "POST" && route == "/savings/goals" -> if (body.optString("title").isBlank()) error(422, "Укажите название") else {
                val goal = JSONObject().put("id", ids.incrementAndGet()).put("title", body.optString("title")).put("target_krw", body.optInt("target_krw"))
                    .put("goal_type", body.optString("goal_type")).put("color", body.optString("color")).put("saved_krw", 0)
                account.goals += goal
                json(201, goal)
            }
            method == "POST" && route == "/savings/entries" -> {
                val goal = account.goals.firstOrNull { it.getInt("id") == body.optInt("goal_id") } ?: return error(404, "Цель не найдена")
                goal.put("saved_krw", goal.getInt("saved_krw") + body.optInt("amount_krw"))
                json(201, goal)
            }
            else -> null
        }
    }

    private fun writeEntry(entry: JSONObject, body: JSONObject): JSONObject = entry.put("amount_krw", body.optInt("amount_krw"))
        .put("spent_on", body.optString("spent_on")).put("note", body.optString("note")).put("category_id", body.optInt("category_id").takeIf { it > 0 })

    // TV tab: the player settings, and the streams of the channels' routes.
    private fun tv(method: String, route: String, body: JSONObject, account: Account): MockResponse? = when {
        method == "PATCH" && route == "/player-settings" -> {
            account.playerSettings = body.optJSONObject("settings") ?: JSONObject()
            json(200, account.playerSettings)
        }
        else -> null
    }

    private fun tvStream(path: String): MockResponse {
        val route = tvRoutes["https://cabinet-api.example$path"] ?: return notFound()
        route.requests++
        return when (route.state) {
            "plays" -> MockResponse().setHeader("Content-Type", "audio/wav").setBody(silence.clone())
            "broken" -> MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html><body>Маршрут недоступен</body></html>")
            else -> error(503, "Маршрут недоступен")
        }
    }

    // The Clients+Users admin: the hub's admin login, the accounts as clients with their admin profiles, and the
    // workspace accounts.
    class WorkspaceAccount(val segment: String, var password: String) {
        fun item(): JSONObject = JSONObject().put("username", segment).put("segment_code", segment)
    }

    private val profiles = mutableMapOf<Int, JSONObject>()
    val workspaceAccounts = mutableListOf<WorkspaceAccount>()

    @Synchronized fun addWorkspaceAccount(segment: String, password: String): WorkspaceAccount =
        WorkspaceAccount(segment, password).also { workspaceAccounts += it }

    /** The admin profile of [account], the fields the admin sees and patches beside the account's own. */
    @Synchronized fun profile(account: Account): JSONObject = profiles.getOrPut(account.id) {
        JSONObject().put("display_name", account.firstName).put("segment_code", "").put("status", "active")
            .put("registration_source", "cabinet").put("tier", "basic").put("is_verified", false).put("is_ad_moderator", false)
            .put("ad_links_allowed", false).put("trust_percent", 50).put("post_limit", 10).put("text_limit", 2000).put("notes", "")
            .put("ad_muted_until", JSONObject.NULL).put("ad_banned_until", JSONObject.NULL)
    }

    private fun adminClient(account: Account): JSONObject =
        account.client().also { client -> profile(account).let { profile -> profile.keys().forEach { client.put(it, profile.get(it)) } } }

    private fun admin(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return notFound()
        val parts = url.encodedPath.removePrefix("/api/v1/").split("/")
        val method = request.method.orEmpty()
        if (method == "POST" && parts == listOf("workspace", "app-login-code", "exchange")) return login.handle(request)
        val admin = login.loginForToken(request.getHeader("Authorization")?.removePrefix("Bearer "))
            ?: return error(401, "Not authenticated")
        val body = request.jsonBody()
        val account = parts.getOrNull(1)?.toIntOrNull()?.let { id -> accounts.firstOrNull { it.id == id } }
        return when {
            method == "GET" && parts == listOf("auth", "me") -> json(200, JSONObject().put("login", admin))
            method == "GET" && parts == listOf("clients") -> json(200, JSONArray(clientList(url)))
            method == "GET" && parts == listOf("auth", "workspace-accounts") -> json(200, JSONObject().put("items", JSONArray(workspaceAccounts.map { it.item() })))
            method == "POST" && parts == listOf("auth", "workspace-accounts", "password") -> {
                val target = workspaceAccounts.firstOrNull { it.segment == body.optString("username") && it.segment == body.optString("segment_code") }
                when {
                    target == null -> error(404, "Аккаунт не найден")
                    body.optString("new_password").isBlank() -> error(422, "Введите пароль")
                    else -> {
                        target.password = body.optString("new_password")
                        json(200, target.item())
                    }
                }
            }
            parts.firstOrNull() != "clients" || parts.getOrNull(1)?.toIntOrNull() == null -> notFound()
            account == null -> error(404, "Клиент не найден")
            method == "GET" && parts.getOrNull(2) == "workspace" -> json(200, JSONObject()
                .put("client", adminClient(account))
                .put("vpn", account.vpn())
                .put("service_requests", JSONArray(account.serviceRequests))
                .put("managed_services", JSONArray(account.managedServices)))
            method == "PATCH" && parts.size == 2 -> patchClient(account, body)
            method == "POST" && parts.getOrNull(2) == "reset-cabinet-password" -> {
                val password = body.optString("new_password")
                if (password.isBlank()) error(422, "Введите пароль") else {
                    account.password = password
                    json(200, JSONObject().put("ok", true))
                }
            }
            method == "DELETE" && parts.size == 2 -> {
                accounts.remove(account)
                profiles.remove(account.id)
                endSessions(account)
                json(200, JSONObject().put("ok", true))
            }
            else -> notFound()
        }
    }

    /** Newest first (sort_dir=asc turns it); q matches a name, the phone or the email, the base and status exactly. */
    private fun clientList(url: HttpUrl): List<JSONObject> {
        val q = url.queryParameter("q").orEmpty().trim()
        val base = url.queryParameter("registration_source").orEmpty()
        val status = url.queryParameter("status").orEmpty()
        val sorted = accounts.sortedByDescending { it.id }.let { if (url.queryParameter("sort_dir") == "asc") it.reversed() else it }
        return sorted.map(::adminClient).filter { client ->
            listOf("full_name", "display_name", "phone", "email").any { client.optString(it).contains(q, ignoreCase = true) } &&
                (base.isEmpty() || client.getString("registration_source") == base) &&
                (status.isEmpty() || client.getString("status") == status)
        }
    }

    /** Sets admin profile fields; a ban or mute date is an ISO instant or null. */
    private fun patchClient(account: Account, body: JSONObject): MockResponse {
        val profile = profile(account)
        for (key in body.keys()) {
            if (!profile.has(key)) return error(422, "Неизвестное поле: $key")
            val value = body.get(key)
            if (key.endsWith("_until") && value != JSONObject.NULL && runCatching { Instant.parse(value.toString()) }.isFailure) return error(422, "Неверная дата: $value")
        }
        body.keys().forEach { profile.put(it, body.get(it)) }
        return json(200, adminClient(account))
    }

    private fun error(status: Int, detail: String) = json(status, JSONObject().put("detail", detail))

    private fun notFound() = error(404, "Not Found")

    companion object {
        private val keys = SecureRandom()

        /** A minute of silent 8 kHz mono WAV, the stream of a route that plays. */
        private val silence = (8000 * 60).let { samples ->
            Buffer().writeUtf8("RIFF").writeIntLe(36 + samples).writeUtf8("WAVEfmt ").writeIntLe(16).writeShortLe(1).writeShortLe(1)
                .writeIntLe(8000).writeIntLe(8000).writeShortLe(1).writeShortLe(8).writeUtf8("data").writeIntLe(samples)
                .write(ByteArray(samples) { 128.toByte() })
        }

        private fun key(): String = Base64.getEncoder().encodeToString(ByteArray(32).also(keys::nextBytes))

        /** A WireGuard config of fresh random keys for the account [id]. */
        fun wireGuardConfig(id: Int): String =
            "[Interface]\nPrivateKey = ${key()}\nAddress = 10.66.0.${2 + id % 250}/32\n\n" +
                "[Peer]\nPublicKey = ${key()}\nAllowedIPs = 0.0.0.0/0\nEndpoint = vpn.nordlane.example:51820\n"
    }
}
