/*
 * Shows a brand's web workspace in a WebView after exchanging a short numeric login code for an
 * access token. WorkspaceCodeWebApp reads the saved token from WorkspaceCodeApi. While the token
 * is blank it shows WorkspaceLoginScreen, and once it is set it shows WorkspaceWebShell. The shell
 * gives the token to the site twice: as cookies set before loads and navigations, and as
 * web-storage entries written after each page on the workspace origin finishes. Exiting clears the
 * saved token, the cookies and all web storage, and blanking the token state brings the login
 * screen back.
 */
package com.taldemex.cabinet

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Base address for the code-exchange endpoint in loginByCode. The WebView pages are loaded from
 * config.targetUrl instead.
 */
private const val WorkspaceApiBaseUrl = "https://panel.site.example"
/**
 * Max-Age for both token cookies in installWorkspaceCookies. clearWorkspaceCookies writes the same
 * cookies with Max-Age=0 so they expire at once.
 */
private const val WorkspaceCookieMaxAgeSeconds = 2592000

/**
 * Palette shared by the composables below. WorkspaceGreen marks focus, primary actions and chips,
 * and WorkspaceRed marks errors and the exit button.
 */
private val WorkspaceBg = Color(0xFF020912)
private val WorkspacePanel = Color(0xFF071522)
private val WorkspacePanel2 = Color(0xFF0B1C2D)
private val WorkspaceText = Color(0xFFF3FAFF)
private val WorkspaceMuted = Color(0xFF96A9BA)
private val WorkspaceLine = Color(0xFF2E5972)
private val WorkspaceBlue = Color(0xFF23A8FF)
private val WorkspaceGreen = Color(0xFF43EF78)
private val WorkspaceRed = Color(0xFFFF6275)

/**
 * The web workspace of the built brand, or null for brands that show a native app.
 */
fun workspaceCodeWebConfig(): WorkspaceCodeWebConfig? = when (BuildConfig.BRAND_KEY) {
    "clientsservices" -> WorkspaceCodeWebConfig(
        "clientsservices",
        "Клиенты + услуги",
        "Клиенты, заявки и EXPERT CARE",
        "https://site.example/1/services",
        listOf("Клиенты", "Услуги", "Заявки")
    )
    "clientsvpn" -> WorkspaceCodeWebConfig(
        "clientsvpn",
        "Клиенты + VPN",
        "Карточки клиентов, VPN-профили и выдача конфигов",
        "https://site.example/1/vpn",
        listOf("Клиенты", "VPN", "Профили")
    )
    "bgwmoderation" -> WorkspaceCodeWebConfig(
        "bgwmoderation",
        "BGW модерация",
        "Посты, чат и модераторская работа BAGAGWA",
        "https://site.example/1/moderation",
        listOf("BGW", "Модерация", "Чат")
    )
    else -> null
}

/**
 * Root composable for one brand. Screen switching depends only on the token state: onToken from
 * the login screen fills it, and onExit empties it.
 */
@Composable
fun WorkspaceCodeWebApp(config: WorkspaceCodeWebConfig) {
    val context = LocalContext.current
    // Keyed on brandKey, so a different config gets a new api bound to that brand's preference
    // file. The application context is passed so the api does not hold on to the activity.
    val api = remember(config.brandKey) { WorkspaceCodeApi(context.applicationContext, config.brandKey) }
    // Starts from the stored token, so a user who logged in earlier skips the login screen.
    // orEmpty turns a missing key into an empty string, which the blank check below treats as
    // logged out.
    var token by remember(config.brandKey) { mutableStateOf(api.getToken().orEmpty()) }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = WorkspaceBg
    ) {
        if (token.isBlank()) {
            WorkspaceLoginScreen(
                config = config,
                api = api,
                onToken = { nextToken -> token = nextToken }
            )
        } else {
            // The shell always gets a non-blank token here. installWorkspaceCookies and
            // injectWorkspaceLocalStorage both return without doing anything on a blank one.
            WorkspaceWebShell(
                config = config,
                token = token,
                onExit = {
                    api.setToken(null)
                    clearWorkspaceCookies()
                    // The token was also written into the pages' web storage on load.
                    WebStorage.getInstance().deleteAllData()
                    token = ""
                }
            )
        }
    }
}

/**
 * Collects a digit-only code and starts the exchange. loading and status are held as MutableState
 * objects and also read through delegated vars, because the launched block takes the state objects
 * themselves and writes to them when the exchange ends.
 */
@Composable
private fun WorkspaceLoginScreen(
    config: WorkspaceCodeWebConfig,
    api: WorkspaceCodeApi,
    onToken: (String) -> Unit
) {
    // This scope is cancelled when the screen leaves composition, for example when a successful
    // login swaps in the shell.
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    // Initial hint text. The same state later carries validation, progress and server messages.
    val statusState = remember { mutableStateOf("Создайте код на site.example после входа и введите его здесь.") }
    var status by statusState

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF03111E), WorkspaceBg)))
            .padding(WindowInsets.safeDrawing.asPaddingValues())
            .padding(18.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(WorkspacePanel)
                .border(1.dp, WorkspaceLine.copy(alpha = 0.55f), RoundedCornerShape(18.dp))
                .padding(18.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(config.title, color = WorkspaceText, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
            Text(config.subtitle, color = WorkspaceMuted, fontSize = 14.sp, lineHeight = 19.sp)

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Renders one read-only pill per entry in config.chips, in order.
                config.chips.forEach { item ->
                    WorkspaceChip(item)
                }
            }

            // Each change is filtered to digits and cut to 12 characters, so pasting "12-34 56"
            // leaves "123456". NumberPassword only requests a numeric password keyboard.
            OutlinedTextField(
                value = code,
                onValueChange = { value ->
                    code = value.filter { char -> char.isDigit() }.take(12)
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = LocalTextStyle.current.copy(
                    color = WorkspaceText,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                ),
                label = { Text("Код доступа") },
                placeholder = { Text("Например: 123456") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = WorkspaceText,
                    unfocusedTextColor = WorkspaceText,
                    focusedContainerColor = Color(0xFF04111E),
                    unfocusedContainerColor = Color(0xFF04111E),
                    cursorColor = WorkspaceGreen,
                    focusedBorderColor = WorkspaceGreen,
                    unfocusedBorderColor = WorkspaceLine,
                    focusedLabelColor = WorkspaceGreen,
                    unfocusedLabelColor = WorkspaceMuted
                )
            )

            // Ignores taps while a request runs, even though the button is also disabled then.
            // Codes shorter than 4 digits are rejected before any network call, so "123" only sets
            // the status text.
            Button(
                onClick = {
                    if (loading) return@Button
                    val cleanCode = code.trim()
                    if (cleanCode.length < 4) {
                        status = "Введите код полностью."
                        return@Button
                    }
                    loading = true
                    status = "Проверяю код..."
                    // The exchange calls onToken on success, which swaps this screen for the shell,
                    // and resets loading when it ends.
                    scope.launch(block = WorkspaceLoginAction(api, cleanCode, onToken, statusState, loadingState))
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = !loading,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = WorkspaceGreen,
                    contentColor = Color.Black
                )
            ) {
                // The label follows the same loading state that disables the button.
                Text(if (loading) "Вход..." else "Войти", fontWeight = FontWeight.ExtraBold)
            }

            // The status turns red when it contains "ошиб" in any case or "HTTP", which matches
            // the "HTTP <status>: ..." messages thrown by loginByCode. Hints and progress text
            // stay muted.
            Text(
                text = status,
                color = if (status.contains("ошиб", ignoreCase = true) || status.contains("HTTP")) WorkspaceRed else WorkspaceMuted,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )

            // The bar shows only while an exchange is in flight.
            if (loading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = WorkspaceGreen)
            }
        }
    }
}

/**
 * Hosts the WebView under a toolbar. The view reference, loading flag, error text and back
 * availability live in state so the WebViewClient callbacks can drive the header and BackHandler.
 */
@Composable
private fun WorkspaceWebShell(
    config: WorkspaceCodeWebConfig,
    token: String,
    onExit: () -> Unit
) {
    // Lets the toolbar, BackHandler and the dispose step reach the live view. It is null before
    // the factory runs and after disposal, so every use is a null-checked call.
    val webView = remember { mutableStateOf<WebView?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Updated in onPageFinished. While it is false, BackHandler is disabled and system back goes
    // to the default handler instead of the page history.
    val canGoBack = remember { mutableStateOf(false) }

    // Sets the cookies again whenever the token changes. The WebView also sets them itself before
    // its first load.
    LaunchedEffect(token) {
        installWorkspaceCookies(token)
    }

    // Walks back through WebView history instead of leaving the screen while earlier pages exist.
    BackHandler(enabled = canGoBack.value) {
        webView.value?.goBack()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WorkspaceBg)
            .padding(top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding())
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(WorkspacePanel)
                .border(1.dp, WorkspaceLine.copy(alpha = 0.38f))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = config.title,
                        color = WorkspaceText,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(config.subtitle, color = WorkspaceMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The spinner follows the WebView's main page loads: it turns on at page start and
                // off at finish or on a main-frame error.
                if (loading.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = WorkspaceGreen,
                        strokeWidth = 2.dp
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // Обновить reloads the current page, Раздел loads the config's target page again,
                // and Выйти runs onExit, which returns to the login screen.
                WorkspaceToolbarButton("Обновить", Modifier.weight(1f)) { webView.value?.reload() }
                WorkspaceToolbarButton("Раздел", Modifier.weight(1f)) { webView.value?.loadUrl(config.targetUrl) }
                WorkspaceToolbarButton("Выйти", Modifier.weight(1f), danger = true, onClick = { onExit() })
            }

            // Shown only for a non-blank message. The message is set by main-frame load errors and
            // cleared when the next page starts.
            error.value?.takeIf { it.isNotBlank() }?.let { message ->
                Text(message, color = WorkspaceRed, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }

        // factory builds the WebView once. update runs on recomposition: it stores the view again,
        // refreshes the cookies and loads the target only if the view has no URL yet.
        AndroidView(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()),
            factory = { viewContext ->
                WebView(viewContext).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // JavaScript is needed for evaluateJavascript, and DOM storage is needed for
                    // the localStorage and sessionStorage writes in injectWorkspaceLocalStorage.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.databaseEnabled = true
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = false
                    // Lets page media start playing without a tap from the user.
                    settings.mediaPlaybackRequiresUserGesture = false
                    webViewClient = object : WebViewClient() {
                        // Every page start resets the spinner and the error and sets the cookies
                        // again, so reloads and redirects still carry the token.
                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            loading.value = true
                            error.value = null
                            installWorkspaceCookies(token)
                        }

                        // canGoBack is read once the page is in history. Storage entries are
                        // written only for https pages on the workspace domain or its subdomains,
                        // so pages elsewhere get no storage entries.
                        override fun onPageFinished(view: WebView?, url: String?) {
                            loading.value = false
                            canGoBack.value = view?.canGoBack() == true
                            if (isWorkspaceOrigin(url)) {
                                view?.let { injectWorkspaceLocalStorage(it, token) }
                            }
                        }

                        override fun onReceivedError(
                            view: WebView?,
                            request: WebResourceRequest?,
                            webError: WebResourceError?
                        ) {
                            // Failed images or scripts are ignored. Only a failed main document
                            // stops the spinner and shows the error line.
                            if (request?.isForMainFrame == true) {
                                loading.value = false
                                error.value = "Не удалось открыть страницу сайта."
                            }
                        }

                        // Non-web schemes such as mailto are dropped, because returning true
                        // cancels the load. http and https continue in this WebView after the
                        // cookies are set again.
                        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                            val scheme = request?.url?.scheme.orEmpty()
                            if (scheme !in listOf("http", "https")) return true
                            installWorkspaceCookies(token)
                            return false
                        }
                    }
                    // The view is published before loadUrl, and the cookies are set first, so the
                    // first request already carries the token.
                    webView.value = this
                    installWorkspaceCookies(token)
                    loadUrl(config.targetUrl)
                }
            },
            update = { view ->
                webView.value = view
                installWorkspaceCookies(token)
                if (view.url.isNullOrBlank()) {
                    // Only a view without a URL is loaded again. An existing page is kept across
                    // recompositions.
                    loading.value = true
                    view.loadUrl(config.targetUrl)
                }
            }
        )
    }

    // Keyed on Unit, so onDispose runs once when the shell leaves composition, for example after
    // Выйти. The view is stopped, emptied and destroyed, then the reference is cleared so the
    // toolbar and BackHandler no longer reach it.
    DisposableEffect(Unit) {
        onDispose {
            webView.value?.apply {
                stopLoading()
                removeAllViews()
                destroy()
            }
            webView.value = null
        }
    }
}

/**
 * Read-only pill for config.chips. The 999.dp corner radius rounds the ends fully at any height.
 */
@Composable
private fun WorkspaceChip(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color(0xFF072018))
            .border(1.dp, WorkspaceGreen.copy(alpha = 0.35f), RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = WorkspaceGreen,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * A clickable Text instead of a Button, so it stays at 36.dp. danger switches the background,
 * border and text to red tones.
 */
@Composable
private fun WorkspaceToolbarButton(
    text: String,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    onClick: () -> Unit
) {
    Text(
        text = text,
        modifier = modifier
            .height(36.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (danger) Color(0xFF301018) else WorkspacePanel2)
            .border(1.dp, if (danger) WorkspaceRed.copy(alpha = 0.45f) else WorkspaceLine, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 9.dp),
        color = if (danger) Color(0xFFFFD9DE) else WorkspaceText,
        fontSize = 12.sp,
        fontWeight = FontWeight.ExtraBold
    )
}

// Sets the token both as a domain-wide cookie and as a host-only cookie for each site.
internal fun installWorkspaceCookies(token: String) {
    // A blank token sets nothing. Uri.encode percent-encodes characters such as ';' or spaces that
    // would otherwise end the cookie value early.
    if (token.isBlank()) return
    val encoded = Uri.encode(token)
    // Secure limits both cookies to https requests. SameSite=Lax sends them on top-level
    // navigations from other sites but not on cross-site subrequests.
    val domainCookie = "bgwq_admin_token=$encoded; Domain=.site.example; Path=/; Max-Age=$WorkspaceCookieMaxAgeSeconds; SameSite=Lax; Secure"
    val pathCookie = "bgwq_admin_token=$encoded; Path=/; Max-Age=$WorkspaceCookieMaxAgeSeconds; SameSite=Lax; Secure"
    CookieManager.getInstance().apply {
        setAcceptCookie(true)
        setCookie("https://site.example", domainCookie)
        setCookie("https://site.example", pathCookie)
        setCookie("https://panel.site.example", domainCookie)
        setCookie("https://panel.site.example", pathCookie)
        // flush writes the cookies to persistent storage so they outlive the current process.
        flush()
    }
}

/**
 * Mirrors installWorkspaceCookies cookie for cookie, using the same name, Domain and Path with an
 * empty value and Max-Age=0. A stored cookie is replaced only when these attributes match.
 */
private fun clearWorkspaceCookies() {
    CookieManager.getInstance().apply {
        setCookie("https://site.example", "bgwq_admin_token=; Domain=.site.example; Path=/; Max-Age=0; SameSite=Lax; Secure")
        setCookie("https://site.example", "bgwq_admin_token=; Path=/; Max-Age=0; SameSite=Lax; Secure")
        setCookie("https://panel.site.example", "bgwq_admin_token=; Domain=.site.example; Path=/; Max-Age=0; SameSite=Lax; Secure")
        setCookie("https://panel.site.example", "bgwq_admin_token=; Path=/; Max-Age=0; SameSite=Lax; Secure")
        flush()
    }
}

/**
 * Accepts only https URLs whose host is the workspace domain or one of its subdomains. The suffix
 * check includes the leading dot, so a host that merely ends in the same letters without the dot
 * fails.
 */
internal fun isWorkspaceOrigin(url: String?): Boolean {
    val uri = url?.let { Uri.parse(it) } ?: return false
    // The host is lowercased so mixed-case hosts still match. A null URL, or one without a host,
    // never counts as the workspace.
    val host = uri.host?.lowercase() ?: return false
    return uri.scheme.equals("https", ignoreCase = true) &&
        (host == "site.example" || host.endsWith(".site.example"))
}

/**
 * Writes four keys, a shared one and one named by location.host, each into both localStorage and
 * sessionStorage. Scripts on any workspace host can then find the token under either name.
 */
internal fun injectWorkspaceLocalStorage(view: WebView, token: String) {
    if (token.isBlank()) return
    // JSONObject.quote produces a quoted, escaped string literal, so quotes or backslashes in the
    // token stay inside the value in the script.
    val escaped = JSONObject.quote(token)
    // The try/catch keeps a storage exception inside the page. The null callback means the
    // script's result is never read.
    view.evaluateJavascript(
        """
        try {
          localStorage.setItem("bgwq-admin-token:shared", $escaped);
          localStorage.setItem("bgwq-admin-token:" + location.host, $escaped);
          sessionStorage.setItem("bgwq-admin-token:shared", $escaped);
          sessionStorage.setItem("bgwq-admin-token:" + location.host, $escaped);
        } catch (error) {}
        """.trimIndent(),
        null
    )
}

/**
 * Keeps the workspace token per brand and exchanges a login code created on site.example for it.
 */
class WorkspaceCodeApi(context: Context, brandKey: String) {
    /**
     * One preference file per brand, so each brand keeps its own token.
     */
    private val prefs = context.getSharedPreferences("workspace_code_$brandKey", Context.MODE_PRIVATE)

    /**
     * Returns null when nothing is stored or after setToken removed the key.
     */
    fun getToken(): String? = prefs.getString("token", null)

    fun setToken(value: String?) {
        prefs.edit().apply {
            // A null or blank token removes the key, so the login screen shows on the next start.
            if (value.isNullOrBlank()) remove("token") else putString("token", value)
        }.apply()
    }

    /**
     * Runs the blocking HTTP exchange on the IO dispatcher. A 2xx response stores access_token and
     * returns the parsed body. Any other status throws with the status and a short detail and
     * leaves the stored token as it was.
     */
    suspend fun loginByCode(code: String): JSONObject = withContext(Dispatchers.IO) {
        val connection = (URL("$WorkspaceApiBaseUrl/api/v1/workspace/app-login-code/exchange").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Timeouts are in milliseconds: 10 seconds to connect and 30 seconds for each read.
            connectTimeout = 10_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            doOutput = true
        }
        // The body is a JSON object with one "code" field, built with JSONObject so the value is
        // escaped. use closes the writer and its stream before responseCode is read.
        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(JSONObject().put("code", code.trim()).toString()) }
        val status = connection.responseCode
        // errorStream can be null, and the text then falls back to an empty string.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        if (status !in 200..299) {
            // Prefers the server's "detail" field, then the first 180 characters of the body.
            val detail = runCatching { JSONObject(text).optString("detail") }.getOrDefault("").ifBlank { text.take(180).ifBlank { "ошибка сервера" } }
            // For example, a 401 whose body is {"detail":"expired"} throws "HTTP 401: expired". A
            // 500 with an empty body throws "HTTP 500: ошибка сервера".
            throw IllegalStateException("HTTP $status: $detail")
        }
        // An empty 2xx body becomes an empty object. A non-JSON body throws a JSONException to the
        // caller.
        val data = if (text.isBlank()) JSONObject() else JSONObject(text)
        // optString returns an empty string when access_token is missing, and setToken then
        // removes the stored key instead of saving a blank value.
        setToken(data.optString("access_token"))
        data
    }
}
