// Stand-in for nordlane.example, the VPN portal that serves WireGuard configs by URL: a config published here
// (publish, as the portal does for a VPN profile) is served as text at its path; other paths are not found.
package stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class NordlaneBackend {
    private val configs = ConcurrentHashMap<String, String>()

    /** Publishes [configText] and returns its path on nordlane.example. */
    fun publish(configText: String): String = "/configs/${UUID.randomUUID()}.conf".also { configs[it] = configText }

    fun handle(request: RecordedRequest): MockResponse {
        val config = configs[request.path.orEmpty()].takeIf { request.method == "GET" }
            ?: return json(404, JSONObject().put("detail", "Not Found"))
        return MockResponse().setResponseCode(200).setHeader("Content-Type", "text/plain; charset=utf-8").setBody(config)
    }
}
