// Stand-in for panel.example, the admin hub's server: the admin login shared with the module servers (codes
// issued by login.issueLoginCode, exchanged once for a token that the module servers accept too), the
// site-analytics events the hub posts, and their summary by period for a signed-in admin.
package stubs

import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class PanelBackend(val login: PanelSiteBackend) {
    /** Stored events; each gets the day it arrived as received_at (yyyy-MM-dd). */
    val events = CopyOnWriteArrayList<JSONObject>()

    fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return json(400, JSONObject().put("detail", "Bad request"))
        return when ("${request.method} ${url.encodedPath}") {
            "POST /api/v1/workspace/app-login-code/exchange" -> login.handle(request)
            "POST /api/v1/site-analytics/events" -> {
                events += request.jsonBody().put("received_at", LocalDate.now().toString())
                json(201, JSONObject().put("id", events.size).put("ok", true))
            }
            "GET /api/v1/site-analytics/summary" -> {
                login.loginForToken(request.getHeader("Authorization")?.removePrefix("Bearer "))
                    ?: return json(401, JSONObject().put("detail", "Not authenticated"))
                val host = url.queryParameter("host").orEmpty()
                val allTime = url.queryParameter("all_time") == "true"
                // Without a period the range is the last 30 days, today included.
                val from = if (allTime) "" else url.queryParameter("date_from") ?: LocalDate.now().minusDays(29).toString()
                val picked = events.filter { it.optString("host") == host && it.optString("received_at") >= from }
                json(200, JSONObject()
                    .put("host", host)
                    .put(if (allTime) "all_time" else "date_from", if (allTime) true else from)
                    .put("events", picked.size)
                    .put("visitors", picked.map { it.optString("visitor_id") }.toSet().size)
                    .put("sessions", picked.map { it.optString("session_id") }.toSet().size))
            }
            else -> json(404, JSONObject().put("detail", "Not Found"))
        }
    }
}
