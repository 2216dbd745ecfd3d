// Stand-in for cabinet.example, the My GKS client cabinet the phone store signs in to: accounts (registered
// through the app, or added by addUser), login by phone, e-mail or client code, the profile, the cabinet's own
// arithmetic check for registration and account deletion (one use each), and the account's deletion.
package stubs

import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class CabinetBackend {
    private class Account(val clientCode: String, val phone: String, val email: String, val firstName: String, val lastName: String, val password: String)

    private val random = SecureRandom()
    private val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val captchas = ConcurrentHashMap<String, String>()
    private val numbers = AtomicInteger(100_000)

    /** Adds an account as the cabinet's site would; returns its client code. */
    fun addUser(phone: String, password: String, firstName: String = "", lastName: String = "", email: String = ""): String =
        create(phone, email, firstName, lastName, password).clientCode

    fun hasAccount(phone: String): Boolean = accounts.values.any { it.phone == phone }

    fun handle(request: RecordedRequest): MockResponse {
        val body = if (request.method == "POST") request.jsonBody() else JSONObject()
        return when (request.method + " " + request.path) {
            "POST /api/v1/cabinet/login" -> login(body)
            "GET /api/v1/cabinet/register/captcha" -> json(200, captcha())
            "POST /api/v1/cabinet/register" -> register(body)
            "GET /api/v1/cabinet/me" -> account(request)?.let { json(200, JSONObject().put("user", it.toJson())) } ?: unauthorized()
            "GET /api/v1/cabinet/profile/delete/captcha" -> if (account(request) == null) unauthorized() else json(200, captcha())
            "POST /api/v1/cabinet/profile/delete" -> account(request)?.let { delete(it, body) } ?: unauthorized()
            else -> json(404, JSONObject().put("detail", "Not Found"))
        }
    }

    private fun Account.toJson() = JSONObject()
        .put("client_code", clientCode).put("phone", phone).put("email", email).put("first_name", firstName).put("last_name", lastName)

    private fun create(phone: String, email: String, firstName: String, lastName: String, password: String): Account {
        val account = Account("GKS${numbers.incrementAndGet()}", phone, email, firstName, lastName, password)
        accounts[account.clientCode] = account
        return account
    }

    private fun issueToken(account: Account): MockResponse {
        val token = UUID.randomUUID().toString()
        tokens[token] = account.clientCode
        return json(200, JSONObject().put("access_token", token).put("user", account.toJson()))
    }

    private fun account(request: RecordedRequest): Account? =
        request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }?.let { accounts[it] }

    private fun unauthorized() = json(401, JSONObject().put("detail", "Требуется вход"))

    private fun refuse(detail: String) = json(400, JSONObject().put("detail", detail))

    private fun captcha(): JSONObject {
        val a = 1 + random.nextInt(9)
        val b = 1 + random.nextInt(9)
        val token = UUID.randomUUID().toString()
        captchas[token] = (a + b).toString()
        return JSONObject().put("captcha_token", token).put("question", "Сколько будет $a + $b?")
    }

    /** A check passes once, with its answer. */
    private fun passed(body: JSONObject): Boolean =
        captchas.remove(body.optString("captcha_token"))?.let { it == body.optString("captcha_answer").trim() } ?: false

    private fun login(body: JSONObject): MockResponse {
        val login = body.optString("client_code").trim()
        val account = accounts.values.firstOrNull { login.isNotBlank() && (it.clientCode == login || it.phone == login || it.email == login) }
        if (account == null || account.password != body.optString("password")) return json(401, JSONObject().put("detail", "Неверный логин или пароль"))
        return issueToken(account)
    }

    private fun register(body: JSONObject): MockResponse {
        if (!passed(body)) return refuse("Проверка не пройдена")
        val phone = body.optString("phone").trim()
        val password = body.optString("password")
        return when {
            phone.isBlank() -> refuse("Укажите телефон")
            password.length < 6 -> refuse("Пароль должен быть не короче 6 символов")
            password != body.optString("password_confirm") -> refuse("Пароли не совпадают")
            hasAccount(phone) -> json(409, JSONObject().put("detail", "Аккаунт с этим телефоном уже есть"))
            else -> issueToken(create(phone, body.optString("email").trim(), body.optString("first_name").trim(), body.optString("last_name").trim(), password))
        }
    }

    private fun delete(account: Account, body: JSONObject): MockResponse = when {
        !passed(body) -> refuse("Проверка не пройдена")
        body.optString("confirmation").trim() != "УДАЛИТЬ" -> refuse("Введите УДАЛИТЬ для подтверждения")
        body.optString("password") != account.password -> refuse("Неверный пароль")
        else -> {
            accounts.remove(account.clientCode)
            tokens.values.removeAll { it == account.clientCode }
            json(200, JSONObject().put("ok", true))
        }
    }
}
