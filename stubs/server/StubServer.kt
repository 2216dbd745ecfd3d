// Stand-in for the HTTPS servers at the fixed *.example hosts the app calls: one in-process MockWebServer,
// reached through the https proxy properties with a certificate the app's process trusts. It routes each
// request by its Host header to an in-memory backend that keeps real state.
package stubs

import com.android.okhttp.HttpHandler
import com.android.okhttp.HttpsHandler
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

class StubServer {
    val panelSite = PanelSiteBackend()
    val appPortal = AppPortalBackend()
    val panel = PanelBackend(panelSite)
    val service = ServiceBackend(panelSite)
    val api = ApiBackend(panelSite)
    val nordlane = NordlaneBackend()
    val adminPanel = AdminPanelBackend(panelSite)
    val cabinet = CabinetBackend()
    val cabinetApi = CabinetApiBackend(panelSite)
    private val backends = mapOf<String, (RecordedRequest) -> MockResponse>(
        "panel.site.example" to panelSite::handle,
        "app-portal.example" to appPortal::handle,
        "panel.example" to panel::handle,
        "service.example" to service::handle,
        "api.example" to api::handle,
        "cabinet-api.example" to cabinetApi::handle,
        "nordlane.example" to nordlane::handle,
        "admin-panel.example" to adminPanel::handle,
        "cabinet.example" to cabinet::handle,
    )
    private val server = MockWebServer()

    /** Starts the server and points this process's HTTPS connections at it. */
    fun start(): StubServer {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        server.dispatcher = object : Dispatcher() {
            override fun peek(): MockResponse = upgrade()
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        server.start()
        System.setProperty("https.proxyHost", server.hostName)
        System.setProperty("https.proxyPort", server.port.toString())
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
        // Android's own URL handlers (the JVM's refuse PATCH); the factory can be set once per JVM.
        runCatching { URL.setURLStreamHandlerFactory { protocol -> when (protocol) { "https" -> HttpsHandler(); "http" -> HttpHandler(); else -> null } } }
        return this
    }

    fun shutdown() = server.shutdown()

    private fun upgrade(): MockResponse = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

    private fun route(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return upgrade()
        val host = request.getHeader("Host").orEmpty().substringBefore(":")
        val backend = backends[host] ?: return json(404, JSONObject().put("detail", "Unknown host $host"))
        return backend(request)
    }

    companion object {
        private val certificate: HeldCertificate by lazy {
            HeldCertificate.Builder()
                .addSubjectAlternativeName("*.example")
                .addSubjectAlternativeName("site.example")
                .addSubjectAlternativeName("*.site.example")
                .build()
        }
    }
}

internal fun json(status: Int, body: Any): MockResponse =
    MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

internal fun RecordedRequest.jsonBody(): JSONObject = runCatching { JSONObject(body.readUtf8()) }.getOrDefault(JSONObject())
