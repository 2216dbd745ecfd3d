// Stand-in for cabinet-api.example, the client cabinet's server (routes under /api/v1/cabinet): accounts made by
// registration (checked against the server's own captcha) or by a test's call, bearer tokens issued at login,
// and each account's VPN (security mode, WireGuard config), service requests, cinema codes and managed services.
// VIP is off unless a test's own call sets it. Each tab adds its endpoints as one block, chained in cabinet().
// The Clients+Users admin (routes under /api/v1, admin() below) works on the same accounts with the admin login
// shared with the hub ([login]'s codes and tokens): each account's admin profile, details, password reset and
// deletion, and the workspace accounts (one per segment) with their passwords.
package stubs

import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class CabinetApiBackend(val login: PanelSiteBackend) {
    class Account(val id: Int, val phone: String, val email: String, val firstName: String, val lastName: String, var password: String) {
        var vip = false
        var securityMode = "millo_vpn"
        var vpnConfigText = wireGuardConfig(id)
        /** A config URL handed out instead of the text (a nordlane.example path), blank for none. */
        var vpnConfigUrl = ""
        val serviceRequests = mutableListOf<JSONObject>()
        val cinemaCodes = mutableListOf<String>()
        val managedServices = mutableListOf<JSONObject>()

        fun client(): JSONObject = JSONObject().put("id", id).put("phone", phone).put("email", email)
            .put("first_name", firstName).put("last_name", lastName).put("full_name", "$firstName $lastName".trim()).put("is_vip", vip)

        fun vpn(): JSONObject = JSONObject().put("security_mode", securityMode).also { if (vpnConfigUrl.isNotBlank()) it.put("config_url", vpnConfigUrl) }
    }

    private val random = SecureRandom()
    private val ids = AtomicInteger()
    private val accounts = mutableListOf<Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val captchas = mutableMapOf<String, String>()
    /** The captcha questions issued, oldest first. */
    val captchaQuestions = mutableListOf<String>()
    private val serviceTypes = JSONArray().put(JSONObject().put("code", "expert_care").put("title", "Экспертная забота"))

    @Synchronized fun addAccount(phone: String, password: String, email: String = "", firstName: String = "Анна", lastName: String = "Ким"): Account =
        Account(ids.incrementAndGet(), phone, email, firstName, lastName, password).also { accounts += it }

    @Synchronized fun account(phone: String): Account? = accounts.firstOrNull { it.phone == phone }

    /** Ends every session of [account]: its tokens are refused from now on. */
    @Synchronized fun endSessions(account: Account) = tokens.values.removeAll { it === account }

    @Synchronized fun addManagedService(account: Account, name: String, status: String, paidUntil: String) {
        account.managedServices += JSONObject().put("id", ids.incrementAndGet()).put("name", name).put("status", status).put("paid_until", paidUntil)
    }

    @Synchronized fun handle(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().substringBefore("?")
        return when {
            path.startsWith("/api/v1/cabinet/") -> cabinet(request.method.orEmpty(), path.removePrefix("/api/v1/cabinet"), request)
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
            ?: notFound()
    }

    // Login and registration.
    private fun anonymous(method: String, route: String, body: JSONObject): MockResponse? = when {
        method == "POST" && route == "/login" -> {
            val code = body.optString("client_code").trim()
            val account = accounts.firstOrNull { (it.phone == code || (it.email.isNotBlank() && it.email == code)) && it.password == body.optString("password") }
            if (account == null) json(401, JSONObject().put("detail", "Неверный телефон или пароль")) else session(200, account)
        }
        method == "GET" && route == "/register/captcha" -> {
            val a = 1 + random.nextInt(9)
            val b = 1 + random.nextInt(9)
            val token = UUID.randomUUID().toString()
            captchas[token] = (a + b).toString()
            captchaQuestions += "$a + $b = ?"
            json(200, JSONObject().put("captcha_token", token).put("question", "$a + $b = ?"))
        }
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
            .put("managed_services", JSONArray(account.managedServices)))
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

        private fun key(): String = Base64.getEncoder().encodeToString(ByteArray(32).also(keys::nextBytes))

        /** A WireGuard config of fresh random keys for the account [id]. */
        fun wireGuardConfig(id: Int): String =
            "[Interface]\nPrivateKey = ${key()}\nAddress = 10.66.0.${2 + id % 250}/32\n\n" +
                "[Peer]\nPublicKey = ${key()}\nAllowedIPs = 0.0.0.0/0\nEndpoint = vpn.nordlane.example:51820\n"
    }
}
