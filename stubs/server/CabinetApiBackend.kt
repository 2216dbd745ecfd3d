// Stand-in for cabinet-api.example, the client cabinet's server (routes under /api/v1/cabinet): accounts made by
// registration (checked against the server's own captcha) or by a test's call, bearer tokens issued at login,
// and each account's VPN (security mode, WireGuard config), service requests, cinema codes and managed services,
// its profile (fields, password, deletion behind a captcha), TV player settings and links of TV players by the
// codes they show, social links and QR short links.
// VIP is off unless a test's own call sets it. Each tab adds its endpoints as one block, chained in cabinet().
package stubs

import java.security.SecureRandom
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class CabinetApiBackend {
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
        /** The TV player's categories ({title}) and the settings the cabinet saves for it. */
        val playerCategories = JSONArray()
        var playerSettings = JSONObject()
        val socialLinks = linkedMapOf<String, JSONObject>()
        val shortLinks = mutableListOf<JSONObject>()

        fun client(): JSONObject = JSONObject().put("id", id).put("phone", phone).put("email", email)
            .put("first_name", firstName).put("last_name", lastName).put("full_name", "$firstName $lastName".trim()).put("is_vip", vip)
            .also { client -> profile.keys().forEach { client.put(it, profile.get(it)) } }

        fun vpn(): JSONObject = JSONObject().put("security_mode", securityMode).also { if (vpnConfigUrl.isNotBlank()) it.put("config_url", vpnConfigUrl) }
    }

    private val random = SecureRandom()
    private val ids = AtomicInteger()
    private val accounts = mutableListOf<Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val captchas = mutableMapOf<String, String>()
    /** The captcha questions issued, oldest first. */
    val captchaQuestions = mutableListOf<String>()
    /** The codes TV players showed (issuePlayerCode), each with the account that authorized it, null while waiting. */
    val playerCodes = mutableMapOf<String, Account?>()
    private val serviceTypes = JSONArray().put(JSONObject().put("code", "expert_care").put("title", "Экспертная забота"))

    @Synchronized fun addAccount(phone: String, password: String, email: String = "", firstName: String = "Анна", lastName: String = "Ким"): Account =
        Account(ids.incrementAndGet(), phone, email, firstName, lastName, password).also { accounts += it }

    @Synchronized fun account(phone: String): Account? = accounts.firstOrNull { it.phone == phone }

    /** Ends every session of [account]: its tokens are refused from now on. */
    @Synchronized fun endSessions(account: Account) = tokens.values.removeAll { it === account }

    @Synchronized fun addManagedService(account: Account, name: String, status: String, paidUntil: String) {
        account.managedServices += JSONObject().put("id", ids.incrementAndGet()).put("name", name).put("status", status).put("paid_until", paidUntil)
    }

    /** A login code as a TV player shows it (on screen and as a QR code), waiting for a cabinet to authorize it. */
    @Synchronized fun issuePlayerCode(): String = (100000 + random.nextInt(900000)).toString().also { playerCodes[it] = null }

    @Synchronized fun handle(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().substringBefore("?")
        return when {
            path.startsWith("/api/v1/cabinet/") -> cabinet(request.method.orEmpty(), path.removePrefix("/api/v1/cabinet"), request)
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
            .put("player", JSONObject().put("categories", account.playerCategories).put("settings", account.playerSettings))
            .put("social_links", JSONArray(account.socialLinks.values))
            .put("short_links", JSONArray(account.shortLinks)))
        method == "GET" && route == "/expenses" -> json(200, JSONObject().put("entries", JSONArray()).put("categories", JSONArray()).put("goals", JSONArray()))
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
        method == "PATCH" && route == "/player-settings" -> {
            account.playerSettings = body.optJSONObject("settings") ?: JSONObject()
            json(200, account.playerSettings)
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

    private fun error(status: Int, detail: String) = json(status, JSONObject().put("detail", detail))

    private fun notFound() = error(404, "Not Found")

    companion object {
        private val keys = SecureRandom()

        private fun key(): String = Base64.getEncoder().encodeToString(ByteArray(32).also(keys::nextBytes))

        /** A WireGuard config of fresh random keys for the account [id]. */
        fun wireGuardConfig(id: Int): String =
            "[Interface]\nPrivateKey = ${key()}\nAddress = 10.66.0.${2 + id % 250}/32\n\n" +
                "[Peer]\nPublicKey = ${key()}\nAllowedIPs = 0.0.0.0/0\nEndpoint = vpn.nordlane.example:51820\n"
    }
}
