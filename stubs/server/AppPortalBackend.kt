// Stand-in for app-portal.example, the site analytics: stores each event the app posts.
package stubs

import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class AppPortalBackend {
    val events = CopyOnWriteArrayList<JSONObject>()

    fun handle(request: RecordedRequest): MockResponse = when {
        request.method == "POST" && request.path == "/api/v1/site-analytics/events" -> {
            val event = request.jsonBody()
            if (event.optString("event_type").isBlank()) {
                json(422, JSONObject().put("detail", "event_type is required"))
            } else {
                events += event
                json(201, JSONObject().put("id", events.size).put("ok", true))
            }
        }
        else -> json(404, JSONObject().put("detail", "Not Found"))
    }
}
