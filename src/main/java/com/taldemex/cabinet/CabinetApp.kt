/*
 * Holds the cabinet's root composable and its session logic. CabinetApp restores its state from
 * preferences, and LaunchedEffect runs reloadCabinet whenever the token changes. reloadCabinet
 * writes the fresh data to both cache and state; on an auth failure it blanks the token, which
 * switches the UI back to LoginScreen. Login and registration run as action objects launched on
 * the composition scope. LoginScreen keeps its own form and captcha state, with loadCaptcha
 * filling the captcha fields.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The client cabinet (brand cabinet): the login without a token, otherwise the tab bar over
 * Tab.entries with the screen of the chosen tab. State lives here; prefs gks_cabinet keep the
 * token and the last loaded payload, expenses and service types.
 */
@Composable
fun CabinetApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered, so the preferences lookup happens once for this composition.
    val prefs = remember { context.getSharedPreferences("gks_cabinet", Context.MODE_PRIVATE) }
    // orEmpty gives an empty string when no token is stored, and a blank token means logged out
    // everywhere below.
    val token = remember { mutableStateOf(prefs.getString("token", null).orEmpty()) }
    // The cached JSON is parsed at first composition, so the screens can show the last data before
    // the network reload finishes.
    val payload = remember { mutableStateOf(prefs.getString("cache_payload_v1", null)?.let(::JSONObject)) }
    val expenses = remember { mutableStateOf(prefs.getString("cache_expenses_v1", null)?.let(::JSONObject)) }
    // The cached array goes through objects; with no cache the list is empty.
    val serviceTypes = remember { mutableStateOf(prefs.getString("cache_service_types_v1", null)?.let { objects(JSONArray(it)) }.orEmpty()) }
    val tab = remember { mutableStateOf(Tab.Home) }
    val loading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // Remembered, so the screens receive the same lambda on every recomposition.
    val onMessage: (String) -> Unit = remember { { text -> message.value = text } }
    // Launches on the composition scope, so the screens can call it from plain callbacks. It runs
    // reloadCabinet with the same states as the token effect.
    val reload: () -> Unit = remember {
        { scope.launch { reloadCabinet(prefs, token, payload, expenses, serviceTypes, message) } }
    }
    // Keyed on the token: it runs on first composition and again on every token change, and a
    // running reload is cancelled when the token changes. A blank token skips the load.
    LaunchedEffect(token.value) {
        if (token.value.isNotBlank()) reloadCabinet(prefs, token, payload, expenses, serviceTypes, message)
    }
    MaterialTheme(colorScheme = darkColorScheme(primary = Gold, onPrimary = OnAccent, surface = Card, onSurface = TextMain)) {
        Surface(Modifier.fillMaxSize(), color = Color(0xFF0E0E12), contentColor = TextMain) {
            // A blank token chooses the login branch. Setting the token non-blank recomposes into
            // the tabs.
            if (token.value.isBlank()) {
                LoginScreen(
                    loading.value,
                    message.value,
                    onLogin = { phone, password ->
                        scope.launch(block = CabinetAppLoginAction(phone, password, prefs, context, loading, message, payload, expenses, serviceTypes, tab, token))
                    },
                    onRegister = { phone, email, firstName, lastName, password, password2, captchaToken, captchaAnswer ->
                        scope.launch(
                            block = CabinetAppRegisterAction(
                                phone, email, firstName, lastName, password, password2, captchaToken, captchaAnswer,
                                prefs, context, loading, message, payload, expenses, serviceTypes, token, tab,
                            ),
                        )
                    },
                )
            } else {
                Column(Modifier.fillMaxSize()) {
                    // Shown only while the message is non-null, above whichever tab is open.
                    message.value?.let { Text(it, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), color = Gold, fontSize = 13.sp) }
                    // weight(1f) gives the tab screen all the height left above the navigation
                    // bar.
                    Box(Modifier.weight(1f)) {
                        // One line per tab whose screen is in the build.
                        when (tab.value) {
                            Tab.Home -> AdScreen(token.value, payload.value, onMessage, reload)
                            Tab.Tv -> TvScreen(token.value, payload.value, onMessage)
                            Tab.Vpn -> VpnScreen(token.value, payload.value, onMessage, reload)
                            Tab.Calc -> CalculatorScreen(token.value, payload.value, expenses.value, onMessage, reload)
                            Tab.Services -> ServicesScreen(token.value, payload.value, serviceTypes.value, onMessage, reload)
                            // Logout removes the token and all three caches from prefs, clears
                            // payload and blanks the token, which brings back the login screen.
                            Tab.Profile -> ProfileScreen(token.value, payload.value, onMessage, reload) { prefs.edit().remove("token").remove("cache_payload_v1").remove("cache_expenses_v1").remove("cache_service_types_v1").apply(); payload.value = null; token.value = "" }
                            else -> Unit
                        }
                    }
                    NavigationBar(containerColor = Card) {
                        // One item per Tab entry, in declaration order. A click changes only the
                        // tab state, which picks the branch above.
                        Tab.entries.forEach { entry ->
                            NavigationBarItem(
                                selected = tab.value == entry,
                                onClick = { tab.value = entry },
                                icon = { Text(entry.short, fontSize = 11.sp, fontWeight = FontWeight.Black) },
                                label = { Text(entry.label, fontSize = 10.sp, maxLines = 1) },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = Gold, selectedTextColor = Gold, indicatorColor = CardSoft,
                                    unselectedIconColor = TextMuted, unselectedTextColor = TextMuted,
                                ),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Loads me, expenses and service types into state and caches. An ApiAuthException ends the
 * session: token and caches go, and the login shows the server's text.
 */
private suspend fun reloadCabinet(
    prefs: SharedPreferences,
    token: MutableState<String>,
    payload: MutableState<JSONObject?>,
    expenses: MutableState<JSONObject?>,
    serviceTypes: MutableState<List<JSONObject>>,
    message: MutableState<String?>,
) {
    // The token is captured once, so all three requests use the same value even if the state
    // changes in the meantime.
    val current = token.value
    if (current.isBlank()) return
    try {
        // The three requests run one after another. If any of them throws, nothing is cached or
        // assigned, so cache and state stay either all old or all new.
        val me = Spi4kaApi.me(current)
        val expenseData = Spi4kaApi.expenses(current)
        val types = Spi4kaApi.serviceTypes(current)
        // apply commits the preference edit without waiting for the disk write.
        prefs.edit()
            .putString("cache_payload_v1", me.toString())
            .putString("cache_expenses_v1", expenseData.toString())
            .putString("cache_service_types_v1", types.toString())
            .apply()
        // The states are assigned after the cache edit, all from the same successful round.
        payload.value = me; expenses.value = expenseData; serviceTypes.value = objects(types)
    } catch (e: ApiAuthException) {
        // The preference entries are removed first and the states reset after, so the blank token,
        // which swaps in LoginScreen, comes last.
        prefs.edit()
            .remove("token")
            .remove("cache_payload_v1")
            .remove("cache_expenses_v1")
            .remove("cache_service_types_v1")
            .apply()
        payload.value = null; expenses.value = null; serviceTypes.value = emptyList(); token.value = ""
        // e.message may be null, and then any earlier message text disappears.
        message.value = e.message
    } catch (e: Exception) {
        // Other failures keep the token and the old data; only the message changes.
        message.value = e.message ?: "Не удалось обновить кабинет"
    }
}

/** The access token of a login or registration reply; blank when the reply has none. */
internal fun authTokenFrom(response: JSONObject): String = response.optString("access_token")

/** Stops IPTV, leaves picture-in-picture and forgets the TV selection, so a new session starts with no playback. */
internal fun clearPlaybackState(context: Context) {
    // Stops playback first, then clears the UI flag and the stored selection.
    IptvPlayback.stop(context)
    PlaybackUiState.pipMode = false
    forgetTvSelection(context)
}

/** Fetches a new registration captcha into the given states; the answer field is cleared. */
internal suspend fun loadCaptcha(
    captchaLoading: MutableState<Boolean>,
    captchaToken: MutableState<String>,
    captchaQuestion: MutableState<String>,
    captchaAnswer: MutableState<String>,
    localMessage: MutableState<String>,
) {
    // While this is true, LoginScreen disables the refresh button and shows the loading text in
    // place of the question.
    captchaLoading.value = true
    try {
        val captcha = Spi4kaApi.registrationCaptcha()
        // optString yields an empty string for a missing key. A blank token makes LoginScreen's
        // effect fetch again the next time registration is switched on.
        captchaToken.value = captcha.optString("captcha_token")
        captchaQuestion.value = captcha.optString("question")
        // The answer and local message are cleared only on success. On failure the old token and
        // question stay as they were.
        captchaAnswer.value = ""
        localMessage.value = ""
    } catch (e: Exception) {
        localMessage.value = e.message ?: "Не удалось загрузить капчу"
    } finally {
        captchaLoading.value = false
    }
}

/** Login by phone (or e-mail) and password, or registration with a captcha. */
@Composable
internal fun LoginScreen(
    loading: Boolean,
    message: String?,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String, String, String, String, String, String) -> Unit,
) {
    // This scope serves the captcha refresh button.
    val scope = rememberCoroutineScope()
    var registration by remember { mutableStateOf(false) }
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var firstName by remember { mutableStateOf("") }
    var lastName by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var password2 by remember { mutableStateOf("") }
    val captchaLoading = remember { mutableStateOf(false) }
    val captchaToken = remember { mutableStateOf("") }
    val captchaQuestion = remember { mutableStateOf("") }
    val captchaAnswer = remember { mutableStateOf("") }
    val localMessage = remember { mutableStateOf("") }
    // Built once from the five captcha states. It is called from the effect below with the
    // effect's scope and launched from the refresh button.
    val captcha = remember { LoginScreenCaptchaLoad(captchaLoading, captchaToken, captchaQuestion, captchaAnswer, localMessage) }
    // Runs each time registration changes, but fetches only when switching to registration with no
    // captcha token yet. Toggling back and forth keeps an existing captcha.
    LaunchedEffect(registration) {
        if (registration && captchaToken.value.isBlank()) captcha(this)
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Личный кабинет", color = TextMain, fontSize = 24.sp, fontWeight = FontWeight.Black)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chips flip only the mode. The typed values survive the switch because each field
            // keeps its own state.
            Chip("Вход", !registration) { registration = false }
            Chip("Регистрация", registration) { registration = true }
        }
        // The phone field is shared by both modes.
        OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Телефон") }, singleLine = true)
        if (registration) {
            OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("E-mail") }, singleLine = true)
            OutlinedTextField(firstName, { firstName = it }, Modifier.fillMaxWidth(), label = { Text("Имя") }, singleLine = true)
            OutlinedTextField(lastName, { lastName = it }, Modifier.fillMaxWidth(), label = { Text("Фамилия") }, singleLine = true)
        }
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Пароль") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
        if (registration) {
            OutlinedTextField(password2, { password2 = it }, Modifier.fillMaxWidth(), label = { Text("Повторите пароль") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(if (captchaLoading.value) "Загрузка капчи" else captchaQuestion.value, Modifier.weight(1f).padding(top = 12.dp), color = TextMain, fontSize = 16.sp)
                TextButton(onClick = { scope.launch(block = captcha) }, enabled = !captchaLoading.value) { Text("Обновить") }
            }
            OutlinedTextField(captchaAnswer.value, { captchaAnswer.value = it }, Modifier.fillMaxWidth(), label = { Text("Ответ") }, singleLine = true)
            Button(
                onClick = { onRegister(phone.trim(), email.trim(), firstName.trim(), lastName.trim(), password, password2, captchaToken.value, captchaAnswer.value.trim()) },
                enabled = !loading,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Создать кабинет") }
        } else {
            // Sends the trimmed phone and the raw password. The button is disabled while the outer
            // loading flag is set.
            Button(onClick = { onLogin(phone.trim(), password) }, enabled = !loading, modifier = Modifier.fillMaxWidth()) { Text("Войти") }
        }
        // Captcha errors from localMessage show in red, and the outer message shows below them in
        // gold.
        localMessage.value.takeIf { it.isNotBlank() }?.let { Text(it, color = Red, fontSize = 13.sp) }
        message?.let { Text(it, color = Gold, fontSize = 13.sp) }
    }
}
