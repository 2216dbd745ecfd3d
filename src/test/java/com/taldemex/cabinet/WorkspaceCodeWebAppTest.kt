/*
 * Robolectric tests of MainActivity's code login and its WebView shell for the workspace site
 * served by the stub's panelSite. A one-time code is exchanged for a token kept by
 * WorkspaceCodeApi, the token is set as a cookie, and the shell then loads the site. The tests
 * cover the code checks, a stored token skipping login, and logout clearing the token, cookie and
 * web storage. They also cover how the shell client treats other hosts, other URL schemes and
 * failed loads. WebStorageShadow replaces WebStorage, so the deletion of web data can be observed.
 */
package com.taldemex.cabinet

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class WorkspaceCodeWebAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = StubServer().start()
    /**
     * The non-null assertion makes every test fail at construction when no workspace code config
     * is available.
     */
    private val config = workspaceCodeWebConfig()!!
    /**
     * Built with the config's brand key; the tests read the token the app stored through it, and
     * log in through it directly before launching.
     */
    private val api = WorkspaceCodeApi(ApplicationProvider.getApplicationContext(), config.brandKey)

    @After fun stopStub() = shutDownAndDrain(stub)

    private fun enterCode(code: String) {
        // The login screen's only text field takes the code.
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        compose.onNodeWithText("Войти").performClick()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * getCookie gives null when no cookie is set; that case becomes an empty string so contains
     * checks stay simple.
     */
    private fun tokenCookie(): String = CookieManager.getInstance().getCookie("https://site.example").orEmpty()

    private fun ActivityScenario<MainActivity>.webView(): WebView {
        var found: WebView? = null
        // Depth-first walk from the decor view that keeps the last WebView met; the non-null
        // assertion fails the test if there is none.
        fun search(view: View) {
            if (view is WebView) found = view else if (view is ViewGroup) (0 until view.childCount).forEach { search(view.getChildAt(it)) }
        }
        onActivity { search(it.window.decorView) }
        return found!!
    }

    @Test fun codeIssuedBySiteOpensShellWithTokenAndCookies() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            enterCode(stub.panelSite.issueLoginCode("anna"))
            waitForText("Выйти")
            val token = api.getToken()
            // The site maps the stored token back to the user whose code was used, and the same
            // token is set as the bgwq_admin_token cookie.
            assertEquals("anna", stub.panelSite.loginForToken(token))
            assertTrue(tokenCookie().contains("bgwq_admin_token=$token"))
            assertEquals("https://site.example/1/services", shadowOf(scenario.webView()).lastLoadedUrl)
        }
    }

    @Test fun shortCodeCallsNothingAndUnknownCodeShowsServerError() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // A three-digit code is refused on the device, so the exchange endpoint is never
            // called.
            enterCode("123")
            compose.onNodeWithText("Введите код полностью.").assertExists()
            assertEquals(0, stub.panelSite.exchangeCalls.get())

            // Four digits pass the local check, and the server's refusal is shown with its status
            // code prepended.
            enterCode("4321")
            waitForText("HTTP 400: Код не найден или уже использован")
            assertNull(api.getToken())
        }
    }

    /**
     * Swaps in WebStorageShadow for this test only, so deleting web data can be checked.
     */
    @Config(shadows = [WebStorageShadow::class])
    @Test fun storedTokenOpensShellAndExitReturnsToLogin() {
        // Logging in before launch means the app finds a stored token and opens the shell without
        // the login screen.
        runBlocking { api.loginByCode(stub.panelSite.issueLoginCode()) }
        val token = api.getToken()!!
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Выйти")
            assertTrue(tokenCookie().contains(token))

            compose.onNodeWithText("Выйти").performClick()
            waitForText("Войти")
            assertNull(api.getToken())
            assertFalse(tokenCookie().contains(token))
            // Logout clears the token, removes the cookie and deletes the WebView's stored web
            // data.
            assertTrue(WebStorageShadow.deleted)
        }
    }

    @Test fun shellKeepsTokenToWorkspacePagesAndSwallowsOtherSchemes() {
        runBlocking { api.loginByCode(stub.panelSite.issueLoginCode()) }
        val token = api.getToken()!!
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForText("Выйти")
            val webView = scenario.webView()
            val client = shadowOf(webView).webViewClient
            scenario.onActivity {
                // On a page of another host no script runs, so the token is not handed to it.
                client.onPageFinished(webView, "https://evilsite.example/")
                assertNull(shadowOf(webView).lastEvaluatedJavascript)
                // On the workspace host the injected script carries the token as a quoted string.
                client.onPageFinished(webView, "https://panel.site.example/clients")
                assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("\"$token\""))

                // true means the client takes over the tel link instead of letting the WebView
                // load it, while a workspace page loads normally.
                assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+70000000000", true)))
                assertFalse(client.shouldOverrideUrlLoading(webView, request("https://site.example/1/clients", true)))

                // A failed subresource outside the main frame shows no error, while a main-frame
                // failure does.
                client.onReceivedError(webView, request("https://site.example/app.js", false), null)
            }
            compose.onNodeWithText("Не удалось открыть страницу сайта.").assertDoesNotExist()
            scenario.onActivity { client.onReceivedError(webView, request("https://site.example/1/services", true), null) }
            waitForText("Не удалось открыть страницу сайта.")
        }
    }

    @Test fun shellClientKeepsAFailedPageErrorAndTheTokenFromOtherHosts() {
        val error = mutableStateOf<String?>(null)
        // Built directly with its state holders; error is the one the test reads back.
        val client = WorkspaceWebShellClient("token", mutableStateOf(true), error, mutableStateOf(false))
        val webView = WebView(ApplicationProvider.getApplicationContext())
        client.onPageFinished(webView, "https://evilsite.example/")
        assertNull(shadowOf(webView).lastEvaluatedJavascript)

        // The error arrives between the start and the finish of the same page, and onPageFinished
        // must not clear it.
        client.onPageStarted(webView, "https://site.example/1/services", null)
        client.onReceivedError(webView, request("https://site.example/1/services", true), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        client.onPageFinished(webView, "https://site.example/1/services")
        assertEquals("net::ERR_NAME_NOT_RESOLVED", error.value)
    }

    /**
     * A minimal GET request with a gesture and no redirect or headers, differing only in URL and
     * main-frame flag.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}

/** The WebView's web storage, which holds nothing under Robolectric: records that its data was deleted. */
@Implements(WebStorage::class)
class WebStorageShadow {
    /**
     * Reached when the app clears web data; it only sets the flag.
     */
    @Implementation fun deleteAllData() {
        deleted = true
    }

    companion object {
        var deleted = false
        /**
         * getInstance returns this one object, so every call sees the same storage.
         */
        private val storage = WebStorage()

        @JvmStatic @Implementation fun getInstance(): WebStorage = storage

        /**
         * Robolectric calls the resetter between tests, so each test starts with the flag false.
         */
        @JvmStatic @Resetter fun reset() {
            deleted = false
        }
    }
}
