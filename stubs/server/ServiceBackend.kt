// Stand-in for service.example, the Clients+Services admin server (/api/v1): the admin login shared with the hub
// (a token from either exchange works here), the signed-in admin, clients with their services, and the clients'
// service requests with operator replies, kept in memory. Clients and their requests come from the site:
// addClient and addRequest stand in for it.
package stubs

import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class ServiceBackend(val login: PanelSiteBackend) {
    private val nextId = AtomicInteger()
    val clients = mutableListOf<JSONObject>()
    val requests = mutableListOf<JSONObject>()
    val services = mutableListOf<JSONObject>()

    @Synchronized fun addClient(fullName: String, phone: String = ""): JSONObject {
        val id = nextId.incrementAndGet()
        return JSONObject().put("id", id).put("full_name", fullName).put("phone", phone).put("client_code", "C$id").also { clients += it }
    }

    @Synchronized fun addRequest(client: JSONObject, service: String, body: String): JSONObject =
        JSONObject()
            .put("id", nextId.incrementAndGet())
            .put("client_id", client.getInt("id"))
            .put("client_name", client.getString("full_name"))
            .put("service", service)
            .put("body", body)
            .put("status", "new")
            .put("operator_note", JSONObject.NULL)
            .put("payload", JSONObject())
            .put("messages", JSONArray())
            .also { requests += it }

    @Synchronized fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return json(400, JSONObject().put("detail", "Bad request"))
        val segments = url.encodedPath.removePrefix("/api/v1/").split("/")
        // Numeric segments are ids: "PATCH service-requests/#" and so on.
        val route = "${request.method} " + segments.joinToString("/") { if (it.toIntOrNull() != null) "#" else it }
        val id = segments.firstNotNullOfOrNull { it.toIntOrNull() } ?: 0
        if (route == "POST workspace/app-login-code/exchange") return login.handle(request)
        val admin = login.loginForToken(request.getHeader("Authorization")?.removePrefix("Bearer "))
            ?: return json(401, JSONObject().put("detail", "Not authenticated"))
        val body = request.jsonBody()
        val item = requests.firstOrNull { it.getInt("id") == id }
        val service = services.firstOrNull { it.getInt("id") == id }
        return when (route) {
            "GET auth/me" -> json(200, JSONObject().put("login", admin))
            "GET service-requests" -> {
                val q = url.queryParameter("q").orEmpty().lowercase()
                val status = url.queryParameter("status").orEmpty()
                json(200, JSONArray(requests.reversed().filter { entry ->
                    (status.isEmpty() || entry.getString("status") == status) &&
                        listOf("service", "body", "client_name", "operator_note").any { entry.optString(it).lowercase().contains(q) }
                }))
            }
            "PATCH service-requests/#" -> item?.let {
                it.put("status", body.optString("status", it.getString("status")))
                if (body.has("operator_note")) it.put("operator_note", body.get("operator_note"))
                val payload = it.getJSONObject("payload")
                body.optJSONObject("payload")?.let { patch -> patch.keys().forEach { key -> payload.put(key, patch.get(key)) } }
                json(200, it)
            } ?: missing("Заявка не найдена")
            "POST service-requests/#/messages" -> item?.let {
                val message = JSONObject().put("id", nextId.incrementAndGet()).put("author", admin).put("body", body.optString("body"))
                it.getJSONArray("messages").put(message)
                body.optString("status").takeIf { status -> status.isNotBlank() }?.let { status -> it.put("status", status) }
                json(201, JSONObject().put("message", message).put("request", it))
            } ?: missing("Заявка не найдена")
            "DELETE service-requests/#" -> if (item != null && requests.remove(item)) json(200, JSONObject().put("ok", true)) else missing("Заявка не найдена")
            "GET clients" -> {
                val q = url.queryParameter("q").orEmpty().lowercase()
                json(200, JSONArray(clients.reversed().filter { client ->
                    listOf("full_name", "phone", "client_code").any { client.optString(it).lowercase().contains(q) }
                }))
            }
            "GET clients/#/services" -> if (clients.any { it.getInt("id") == id }) json(200, JSONArray(servicesOf(id))) else missing("Клиент не найден")
            "POST clients/#/services" -> if (clients.any { it.getInt("id") == id }) {
                val created = JSONObject().put("id", nextId.incrementAndGet()).put("client_id", id)
                body.keys().forEach { key -> created.put(key, body.get(key)) }
                services += created
                json(201, JSONObject().put("service", created).put("services", JSONArray(servicesOf(id))))
            } else missing("Клиент не найден")
            "PATCH client-services/#" -> service?.let {
                body.keys().forEach { key -> if (key != "id" && key != "client_id") it.put(key, body.get(key)) }
                json(200, JSONObject().put("service", it).put("services", JSONArray(servicesOf(it.getInt("client_id")))))
            } ?: missing("Услуга не найдена")
            "DELETE client-services/#" -> service?.let {
                services.remove(it)
                json(200, JSONObject().put("services", JSONArray(servicesOf(it.getInt("client_id")))))
            } ?: missing("Услуга не найдена")
            else -> json(404, JSONObject().put("detail", "Not Found"))
        }
    }

    private fun servicesOf(clientId: Int) = services.filter { it.getInt("client_id") == clientId }

    private fun missing(detail: String) = json(404, JSONObject().put("detail", detail))
}
