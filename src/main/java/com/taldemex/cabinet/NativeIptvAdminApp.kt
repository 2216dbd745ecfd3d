/*
 * Builds the Compose admin screens for clients, their IPTV sources, each source's channel list and
 * the player devices, all talking to the server through NativeIptvApi. NativeIptvAdminApp shows a
 * code login while no token is held and otherwise the workbench, which keeps every list, selection
 * and form field in remembered state and hands those states down to the helper composables. Most
 * server calls run through nativeIptvJob, which raises busy, launches the call and writes either
 * its result text or the error text into the shared message shown under the header. Selecting a
 * source goes through chooseNativeIptvSource, which fills the source form and loads the editor
 * data that the editor tab needs before it shows anything. The row, card and chip composables at
 * the end only render one JSON object each and report clicks back.
 */
package com.taldemex.cabinet

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** The palette of the Clients + IPTV and Clients + VPN admin apps. */
internal val NativeAdminBg = Color(0xFFF3F6F8)
internal val NativeAdminText = Color(0xFF14212B)
internal val NativeAdminMuted = Color(0xFF5F7282)
internal val NativeAdminLine = Color(0xFFD2DDE5)
/**
 * NativeAdminBlue draws the border of a selected IptvCard and the link text in SourceRow;
 * NativeAdminSelected is the fill of a selected card, while unselected cards use white with a
 * NativeAdminLine border.
 */
internal val NativeAdminBlue = Color(0xFF1F7AD6)
internal val NativeAdminSelected = Color(0xFFE3F0FC)

/** Activity filter of the client list: all clients, those with an IPTV list, those without one. */
private val IptvActivityFilters = listOf("all" to "Все", "active" to "С IPTV", "idle" to "Без IPTV")

/** The IPTV admin app: its own login by code, or the workbench when a token is stored (or seeded by the hub). */
@Composable
fun NativeIptvAdminApp() {
    val context = LocalContext.current
    val api = remember { NativeIptvApi(context.applicationContext) }
    // The token is read from the API only on first composition; after that it changes only through
    // the login callback or logout below, and a blank value selects the login screen.
    var token by remember { mutableStateOf(api.token.orEmpty()) }
    Surface(Modifier.fillMaxSize(), color = NativeAdminBg) {
        if (token.isBlank()) {
            // The login reports the token through this callback, which flips the screen to the
            // workbench on the next recomposition.
            NativeIptvLogin(api) { token = it }
        } else {
            // Logout clears both the stored token and the local one, so the next launch also
            // starts at the login screen.
            NativeIptvWorkbench(api, token) {
                api.token = null
                token = ""
            }
        }
    }
}

@Composable
internal fun NativeIptvLogin(api: NativeIptvApi, onToken: (String) -> Unit) =
    NativeCodeLogin("Клиенты + IPTV") { code, message, busy -> IptvAdminLoginAction(api, onToken, code, message, busy) }

/** The code login of the IPTV and VPN admin apps under [title]; [login] makes the sign-in job for the typed code. */
@Composable
internal fun NativeCodeLogin(
    title: String,
    login: (MutableState<String>, MutableState<String>, MutableState<Boolean>) -> suspend (CoroutineScope) -> Unit,
) {
    // The scope is tied to this composable, so a sign-in job still running when the screen leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // spacedBy with CenterVertically keeps 12dp gaps and centres the whole group vertically.
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)) {
        Text(title, color = NativeAdminText, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        Text("Введите код входа, созданный в панели.", color = NativeAdminMuted, fontSize = 14.sp)
        OutlinedTextField(
            value = code.value,
            onValueChange = { code.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Код входа") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        // busy is set before the job starts, and nothing here clears it, so the button stays
        // disabled until the job returned by login sets busy back to false.
        Button(
            onClick = {
                busy.value = true
                scope.launch(block = login(code, message, busy))
            },
            enabled = !busy.value && code.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Войти") }
        // The progress bar and message only mirror the states the login job writes; an empty
        // message hides the text.
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (message.value.isNotBlank()) Text(message.value, color = NativeAdminMuted, fontSize = 13.sp)
    }
}

/** The workbench head of the IPTV and VPN admin apps: [title] with the signed-in login, refresh and logout, progress, message and the [tabs] to pick. */
@Composable
internal fun NativeAdminHeader(
    title: String,
    user: JSONObject?,
    busy: Boolean,
    message: String,
    tabs: List<Pair<String, String>>,
    tab: MutableState<String>,
    onRefresh: () -> Unit,
    onLogout: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().background(Color.White).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = NativeAdminText, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            // A null user, as before the first profile load, shows an empty line rather than a
            // login.
            Text(user?.let { nativeText(it, "login") }.orEmpty(), color = NativeAdminMuted, fontSize = 12.sp)
        }
        TextButton(onClick = onRefresh) { Text("Обновить") }
        TextButton(onClick = onLogout) { Text("Выйти") }
    }
    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (message.isNotBlank()) Text(message, Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = NativeAdminMuted, fontSize = 13.sp)
    // The tab row scrolls sideways so any number of tabs fit on narrow screens.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A chip is selected when its key equals tab.value; tapping it only writes the key, and
        // the caller decides what each key shows.
        tabs.forEach { (key, title) ->
            NativeChip(title, tab.value == key, Modifier) { tab.value = key }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun NativeIptvWorkbench(api: NativeIptvApi, token: String, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts from the cached user so the header shows a login before the first reload finishes.
    val user = remember { mutableStateOf(api.cachedUser) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // Tab keys are "clients", "sources", "editor" and "devices"; any other value falls to the
    // devices branch of the when below.
    val tab = remember { mutableStateOf("clients") }
    val clients = remember { mutableStateOf(emptyList<JSONObject>()) }
    val sources = remember { mutableStateOf(emptyList<JSONObject>()) }
    val devices = remember { mutableStateOf(emptyList<JSONObject>()) }
    val templates = remember { mutableStateOf(emptyList<JSONObject>()) }
    // Stays null until the editor data of the selected source has loaded; the editor tab shows
    // nothing to edit while it is null.
    val editor = remember { mutableStateOf<JSONObject?>(null) }
    // The selected ids use 0 for no selection; the checks below treat any id of 0 or less as
    // nothing chosen.
    val selectedClientId = remember { mutableIntStateOf(0) }
    val selectedSourceId = remember { mutableIntStateOf(0) }
    val selectedDeviceId = remember { mutableIntStateOf(0) }
    val selectedCategoryId = remember { mutableIntStateOf(0) }
    val selectedChannelId = remember { mutableIntStateOf(0) }
    val targetCategoryId = remember { mutableIntStateOf(0) }
    val selectedIds = remember { mutableStateOf(emptySet<Int>()) }
    val selectionMode = remember { mutableStateOf(false) }
    val filter = remember { mutableStateOf("all") }
    val query = remember { mutableStateOf("") }
    val clientName = remember { mutableStateOf("") }
    val clientPhone = remember { mutableStateOf("") }
    // The segment and domain fields keep their defaults after a client is created, since only name
    // and phone are cleared.
    val clientSegment = remember { mutableStateOf("m1") }
    val clientDomain = remember { mutableStateOf("cabinet.example") }
    val sourceName = remember { mutableStateOf("") }
    val sourceUrls = remember { mutableStateOf("") }
    val sourceDomain = remember { mutableStateOf("cabinet.example") }
    val sourceSlug = remember { mutableStateOf("") }
    val routeMode = remember { mutableStateOf("") }
    val sourceStatus = remember { mutableStateOf("published") }
    val categoryName = remember { mutableStateOf("") }
    val channelName = remember { mutableStateOf("") }
    val channelUrl = remember { mutableStateOf("") }
    val channelEpg = remember { mutableStateOf("") }
    val channelArchiveDays = remember { mutableStateOf("") }

    // Shared wrapper so every tab runs server calls the same way; the Job returned by
    // nativeIptvJob is dropped here.
    val job: (suspend () -> String) -> Unit = { nativeIptvJob(scope, busy, message, it) }
    // Binds all the workbench states into one call, so a source card or an import result can be
    // selected with just the JSON object; it returns the editor load job so callers can wait for
    // it.
    val choose: (JSONObject) -> Job = { source ->
        chooseNativeIptvSource(
            selectedSourceId, selectedClientId, clients, sourceName, sourceUrls, sourceDomain, sourceSlug, routeMode,
            sourceStatus, tab, scope, editor, templates, selectedCategoryId, selectedChannelId, api, token, busy, message,
            categoryName, channelName, channelUrl, channelEpg, channelArchiveDays, targetCategoryId, source,
        )
    }
    // Copy and open both act on bestLink, so they use the rendered public URL when present and the
    // first import URL otherwise.
    val copy: (JSONObject) -> Unit = { copyNativeText(context, bestLink(it)) }
    val open: (JSONObject) -> Unit = { openNativeUrl(context, bestLink(it)) }
    // The five loads run one after another in one job; if any throws, the later lists keep their
    // old values and the message shows that error instead of "Обновлено.".
    val reload: () -> Unit = {
        job {
            // The profile is cached in the API as well as shown, so the next app start can show
            // the login before loading.
            user.value = api.me(token).also { api.cachedUser = it }
            clients.value = api.clients(token, query.value)
            sources.value = api.sources(token)
            devices.value = api.playerDevices(token)
            templates.value = api.templates(token)
            "Обновлено."
        }
    }
    // Runs a full reload on first composition and again whenever the token changes.
    LaunchedEffect(token) { reload() }

    Column(Modifier.fillMaxSize()) {
        // The tab keys given to the header must match the branches of the when below.
        NativeAdminHeader("Клиенты + IPTV", user.value, busy.value, message.value, listOf("clients" to "Клиенты", "sources" to "Источники", "editor" to "Редактор", "devices" to "Плееры"), tab, reload, onLogout)
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            when (tab.value) {
                "clients" -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        NativeAdminField(query, "Поиск клиента", Modifier.weight(1f))
                        // Search only refetches clients with the query; sources and devices are
                        // left as they are.
                        TextButton(onClick = { job { clients.value = api.clients(token, query.value); "Найдено клиентов: ${clients.value.size}." } }) { Text("Найти") }
                    }
                    ActivityFilterBar(filter.value) { filter.value = it }
                    // The filter is applied locally against the loaded sources: a client counts as
                    // having IPTV when any non-template source carries its id, so a client with id
                    // 5 and one source with client_id 5 shows under "active" and not under "idle".
                    val shown = clients.value.filter { client ->
                        val hasIptv = sources.value.any { it.optInt("client_id") == client.optInt("id") && !it.optBoolean("is_template") }
                        when (filter.value) {
                            "active" -> hasIptv
                            "idle" -> !hasIptv
                            else -> true
                        }
                    }
                    ClientListBox(
                        shown, sources.value, selectedClientId.intValue, selectedIds.value, selectionMode.value,
                        onToggleSelect = { client ->
                            val id = client.optInt("id")
                            selectedIds.value = if (id in selectedIds.value) selectedIds.value - id else selectedIds.value + id
                        },
                        onSelect = { selectedClientId.intValue = it.optInt("id") },
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Switching mode always empties the checked set, so checks never carry
                        // over between modes.
                        OutlinedButton(onClick = {
                            selectionMode.value = !selectionMode.value
                            selectedIds.value = emptySet()
                        }) { Text(if (selectionMode.value) "Обычный выбор" else "Выбрать несколько") }
                        OutlinedButton(onClick = {
                            val ids = if (selectionMode.value) selectedIds.value.toList() else listOf(selectedClientId.intValue).filter { it > 0 }
                            job {
                                // error throws, and nativeIptvJob turns the exception text into
                                // the message, so nothing is deleted.
                                if (ids.isEmpty()) error("Сначала выберите клиента.")
                                // Deletes run one at a time; if one fails, the earlier ones stay
                                // deleted and the selection and list below are not refreshed.
                                ids.forEach { api.deleteClient(token, it) }
                                selectedIds.value = emptySet()
                                // Clears the single selection only when that client was among the
                                // deleted ones, so the source list under it disappears.
                                if (selectedClientId.intValue in ids) selectedClientId.intValue = 0
                                clients.value = api.clients(token, query.value)
                                "Удалено клиентов: ${ids.size}."
                            }
                        }) { Text("Удалить") }
                    }
                    // The client panel appears only while the selected id is present in the
                    // current, possibly searched, list.
                    val client = clients.value.firstOrNull { it.optInt("id") == selectedClientId.intValue }
                    if (client != null) {
                        Text("IPTV клиента ${nativeText(client, "full_name")}", color = NativeAdminText, fontWeight = FontWeight.SemiBold)
                        // Shows only this client's own sources, excluding templates; a tap selects
                        // the source through choose, which also switches to the sources tab.
                        BoundedSourceList(
                            sources.value.filter { it.optInt("client_id") == client.optInt("id") && !it.optBoolean("is_template") },
                            selectedSourceId.intValue, { choose(it) }, copy, open,
                        )
                    }
                    Text("Новый клиент", color = NativeAdminText, fontWeight = FontWeight.SemiBold)
                    NativeAdminField(clientName, "Имя")
                    NativeAdminField(clientPhone, "Телефон")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        NativeAdminField(clientSegment, "Сегмент", Modifier.weight(1f))
                        NativeAdminField(clientDomain, "Домен кабинета", Modifier.weight(1f))
                    }
                    // The new client is selected by the id the server returns, after the list is
                    // refetched so its row exists.
                    Button(onClick = {
                        job {
                            val created = api.createClient(token, clientName.value, clientPhone.value, clientSegment.value, clientDomain.value)
                            clients.value = api.clients(token, query.value)
                            selectedClientId.intValue = created.optInt("id")
                            clientName.value = ""
                            clientPhone.value = ""
                            "Клиент создан: ${nativeText(created, "client_code")}."
                        }
                    }, enabled = clientName.value.isNotBlank()) { Text("Создать клиента") }
                }
                "sources" -> {
                    // The form edits the source selected in choose; with no source selected,
                    // Import creates a new one for the selected client.
                    val client = clients.value.firstOrNull { it.optInt("id") == selectedClientId.intValue }
                    Text(client?.let { "Клиент: ${nativeText(it, "full_name")} (${nativeText(it, "client_code")})" } ?: "Клиент не выбран", color = NativeAdminText)
                    NativeAdminField(sourceName, "Название")
                    NativeAdminField(sourceUrls, "Ссылки на плейлисты (по одной в строке)", singleLine = false)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        NativeAdminField(sourceDomain, "Домен", Modifier.weight(1f))
                        NativeAdminField(sourceSlug, "Slug", Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        NativeAdminField(routeMode, "Маршрут", Modifier.weight(1f))
                        NativeAdminField(sourceStatus, "Статус", Modifier.weight(1f))
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = {
                            job {
                                // Import needs an owner client; without one the job fails with
                                // this message before any request.
                                val owner = client ?: error("Сначала выберите клиента.")
                                // One URL per line: lines are trimmed and blanks dropped, so "a\n
                                // \n b" becomes ["a", "b"].
                                val urls = sourceUrls.value.lines().map { it.trim() }.filter { it.isNotBlank() }
                                // The selected source id goes with the request, 0 when no source
                                // is chosen; blank slug and route are sent as null.
                                val result = api.importSource(
                                    token, nativeText(owner, "client_code"), selectedSourceId.intValue, sourceName.value, urls,
                                    sourceDomain.value, sourceSlug.value.ifBlank { null }, routeMode.value.ifBlank { null }, sourceStatus.value,
                                )
                                sources.value = api.sources(token)
                                // When the result carries a source, it is selected and this job
                                // waits for its editor load, so the import count written next
                                // replaces the selection message.
                                result.optJSONObject("source")?.let { choose(it).join() }
                                "Импортировано каналов: ${result.optInt("channels")}."
                            }
                        }) { Text("Импорт") }
                        OutlinedButton(onClick = {
                            job {
                                if (selectedSourceId.intValue <= 0) error("Сначала выберите источник.")
                                // Render sends only the first non-blank URL line, trimmed, or null
                                // when there is none.
                                val result = api.renderSource(
                                    token, selectedSourceId.intValue, sourceUrls.value.lines().firstOrNull { it.isNotBlank() }?.trim(),
                                    sourceDomain.value, sourceSlug.value.ifBlank { null }, routeMode.value.ifBlank { null }, sourceStatus.value,
                                )
                                sources.value = api.sources(token)
                                "Плейлист собран: ${result.optInt("channels")} каналов."
                            }
                        }) { Text("Рендер") }
                        // Clears the selection and the name, URLs and slug, but keeps domain,
                        // route and status for the next source.
                        OutlinedButton(onClick = {
                            selectedSourceId.intValue = 0
                            editor.value = null
                            sourceName.value = ""
                            sourceUrls.value = ""
                            sourceSlug.value = ""
                        }) { Text("Новый источник") }
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf(true to "VPN для IPTV: вкл", false to "VPN для IPTV: выкл").forEach { (enabled, title) ->
                            OutlinedButton(onClick = {
                                val vpnScope = when {
                                    selectedSourceId.intValue > 0 -> "source"
                                    selectedClientId.intValue > 0 -> "client"
                                    else -> "all"
                                }
                                job {
                                    // Both ids are sent whatever the scope; the source list is
                                    // refetched afterwards to show the new mode.
                                    val result = api.iptvVpnMode(token, enabled, vpnScope, selectedSourceId.intValue, selectedClientId.intValue)
                                    sources.value = api.sources(token)
                                    "VPN режим IPTV ${if (enabled) "включён" else "выключен"}: ${result.optInt("affected")}."
                                }
                            }) { Text(title) }
                        }
                    }
                    // Template sources are left out of this list, as in the client panel.
                    val all = sources.value.filter { !it.optBoolean("is_template") }
                    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                        // Each row is built from these states, so a tap on a source row can run
                        // the same selection as choose.
                        val row = IptvAdminSourcesItem(
                            all, scope, api, token, context, selectedSourceId, selectedClientId, clients, sourceName, sourceUrls,
                            sourceDomain, sourceSlug, routeMode, sourceStatus, tab, editor, templates, selectedCategoryId,
                            selectedChannelId, busy, message, categoryName, channelName, channelUrl, channelEpg, channelArchiveDays,
                            targetCategoryId,
                        )
                        items(
                            all.size,
                            key = IptvAdminSourcesKey({ (it as JSONObject).optInt("id") }, all).asContent(),
                            contentType = IptvAdminSourcesContentType(
                                IptvAdminSourcesDefaultContentType, all,
                            ),
                        ) { index -> row(this, index, currentComposer, 0) }
                    }
                }
                "editor" -> {
                    val current = editor.value
                    // The editor stays hidden both before any source is chosen and while the
                    // editor data of a newly chosen source is still loading.
                    if (selectedSourceId.intValue <= 0 || current == null) {
                        Text("Выберите источник в списке.", color = NativeAdminMuted)
                    } else {
                        IptvListEditorPanel(
                            api, token, selectedSourceId.intValue, current, editor, templates, selectedCategoryId, selectedChannelId,
                            targetCategoryId, categoryName, channelName, channelUrl, channelEpg, channelArchiveDays, job,
                        )
                    }
                }
                else -> {
                    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
                        val list = devices.value
                        // Row taps write selectedDeviceId, which the VPN buttons below read.
                        val row = IptvAdminPlayerDevicesItem(list, selectedDeviceId)
                        items(
                            list.size,
                            key = IptvAdminPlayerDevicesKey({ (it as JSONObject).optInt("id") }, list).asContent(),
                            contentType = IptvAdminPlayerDevicesContentType(
                                IptvAdminPlayerDevicesDefaultContentType, list,
                            ),
                        ) { index -> row(this, index, currentComposer, 0) }
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf(true to "VPN плеера: вкл", false to "VPN плеера: выкл").forEach { (enabled, title) ->
                            OutlinedButton(onClick = {
                                job {
                                    // No request is made without a selected player; the device
                                    // list is refetched after the change so the row shows the new
                                    // mode.
                                    if (selectedDeviceId.intValue <= 0) error("Сначала выберите плеер.")
                                    api.playerVpnMode(token, selectedDeviceId.intValue, enabled)
                                    devices.value = api.playerDevices(token)
                                    "VPN режим плеера ${if (enabled) "включён" else "выключен"}."
                                }
                            }) { Text(title) }
                        }
                    }
                }
            }
        }
    }
}

/** Runs one server job: busy while it runs, then its result text or the error's message in [message]. */
internal fun nativeIptvJob(scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, block: suspend () -> String): Job {
    // busy is raised synchronously, before the coroutine starts, so buttons are disabled within
    // the same click.
    busy.value = true
    return scope.launch {
        // The message always ends up set: the block's returned text on success, or the exception's
        // message, with "Ошибка" when the exception has none.
        message.value = try {
            block()
        } catch (error: Exception) {
            error.message ?: "Ошибка"
        } finally {
            // In finally, so busy drops after a failure as well as after success.
            busy.value = false
        }
    }
}

/** Selects [source]: its owner client, the source form, and a fresh editor and template list from the server. */
internal fun chooseNativeIptvSource(
    selectedSourceId: MutableIntState,
    selectedClientId: MutableIntState,
    clients: MutableState<List<JSONObject>>,
    sourceName: MutableState<String>,
    sourceUrls: MutableState<String>,
    sourceDomain: MutableState<String>,
    sourceSlug: MutableState<String>,
    routeMode: MutableState<String>,
    sourceStatus: MutableState<String>,
    tab: MutableState<String>,
    scope: CoroutineScope,
    editor: MutableState<JSONObject?>,
    templates: MutableState<List<JSONObject>>,
    selectedCategoryId: MutableIntState,
    selectedChannelId: MutableIntState,
    api: NativeIptvApi,
    token: String,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    categoryName: MutableState<String>,
    channelName: MutableState<String>,
    channelUrl: MutableState<String>,
    channelEpg: MutableState<String>,
    channelArchiveDays: MutableState<String>,
    targetCategoryId: MutableIntState,
    source: JSONObject,
): Job {
    // The id is captured once, so the editor load below fetches this source even if the selection
    // changes meanwhile.
    val sourceId = source.optInt("id")
    selectedSourceId.intValue = sourceId
    // The owner client is selected only when it is in the loaded client list; otherwise the
    // previous client selection stays.
    clients.value.firstOrNull { it.optInt("id") == source.optInt("client_id") }?.let { selectedClientId.intValue = it.optInt("id") }
    sourceName.value = nativeText(source, "name")
    // Joins the source's URL array with newlines, the same one-per-line form that Import splits
    // again.
    sourceUrls.value = source.optJSONArray("urls")?.let { urls -> (0 until urls.length()).joinToString("\n") { urls.optString(it) } }.orEmpty()
    sourceDomain.value = nativeText(source, "domain_name")
    sourceSlug.value = nativeText(source, "slug")
    routeMode.value = nativeText(source, "route_mode")
    sourceStatus.value = nativeText(source, "status")
    // Selecting a source always switches to the sources tab, even when it was chosen from the
    // client panel.
    tab.value = "sources"
    // The old editor data is dropped at once, so the editor tab shows nothing until the new data
    // arrives instead of another source's lists.
    editor.value = null
    selectedCategoryId.intValue = 0
    selectedChannelId.intValue = 0
    targetCategoryId.intValue = 0
    // Category and channel form fields are cleared along with the three category and channel
    // selections.
    listOf(categoryName, channelName, channelUrl, channelEpg, channelArchiveDays).forEach { it.value = "" }
    // The editor data and templates load in one job; the message reads sourceName when the job
    // finishes.
    return nativeIptvJob(scope, busy, message) {
        editor.value = api.editor(token, sourceId)
        templates.value = api.templates(token)
        "Источник выбран: ${sourceName.value}."
    }
}

@Composable
internal fun ActivityFilterBar(filter: String, onFilter: (String) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The filter keys "all", "active" and "idle" come from IptvActivityFilters; the chip item
        // reports the picked key through onFilter.
        val chip = IptvAdminActivityFiltersItem(IptvActivityFilters, filter, onFilter)
        items(
            IptvActivityFilters.size,
            key = IptvAdminActivityFiltersKey({ (it as Pair<*, *>).first!! }, IptvActivityFilters),
            contentType = IptvAdminActivityFiltersContentType(
                IptvAdminActivityFiltersDefaultContentType, IptvActivityFilters,
            ),
        ) { index -> chip(this, index, currentComposer, 0) }
    }
}

@Composable
internal fun ClientListBox(
    clients: List<JSONObject>,
    allSources: List<JSONObject>,
    selectedClientId: Int,
    selectedIds: Set<Int>,
    selectionMode: Boolean,
    onToggleSelect: (JSONObject) -> Unit,
    onSelect: (JSONObject) -> Unit,
) {
    // Capped at 320dp so the list scrolls inside the vertically scrolling tab.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
        // The row gets all sources as well as the selection state and both callbacks.
        val row = IptvAdminClientsItem(
            clients, allSources, selectedClientId, selectedIds, selectionMode, onToggleSelect, onSelect,
        )
        items(
            clients.size,
            key = IptvAdminClientsKey({ (it as JSONObject).optInt("id") }, clients),
            contentType = IptvAdminClientsContentType(
                IptvAdminClientsDefaultContentType, clients,
            ),
        ) { index -> row(this, index) }
    }
}

@Composable
internal fun BoundedSourceList(
    sources: List<JSONObject>,
    selectedSourceId: Int,
    onSelect: (JSONObject) -> Unit,
    onCopy: (JSONObject) -> Unit,
    onOpen: (JSONObject) -> Unit,
) {
    // Capped at 260dp for the same reason as the client list.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 260.dp)) {
        val row = IptvAdminClientSourcesItem(sources, selectedSourceId, onSelect, onCopy, onOpen)
        items(
            sources.size,
            key = IptvAdminClientSourcesKey({ (it as JSONObject).optInt("id") }, sources),
            contentType = IptvAdminClientSourcesContentType(
                IptvAdminClientSourcesDefaultContentType, sources,
            ),
        ) { index -> row(this, index, currentComposer, 0) }
    }
}

/** The list editor of one source: templates, categories, channels and the target category of a move. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun IptvListEditorPanel(
    api: NativeIptvApi,
    token: String,
    sourceId: Int,
    data: JSONObject,
    editor: MutableState<JSONObject?>,
    templates: MutableState<List<JSONObject>>,
    selectedCategoryId: MutableIntState,
    selectedChannelId: MutableIntState,
    targetCategoryId: MutableIntState,
    categoryName: MutableState<String>,
    channelName: MutableState<String>,
    channelUrl: MutableState<String>,
    channelEpg: MutableState<String>,
    channelArchiveDays: MutableState<String>,
    job: (suspend () -> String) -> Unit,
) {
    // Template choice and name live in the panel itself, so they reset whenever the editor tab
    // leaves composition.
    val selectedTemplateId = remember { mutableIntStateOf(0) }
    val templateName = remember { mutableStateOf("") }
    // Categories and channels are read from the editor JSON on every recomposition; a missing
    // array gives an empty list.
    val categories = data.optJSONArray("categories")?.nativeObjects().orEmpty()
    val allChannels = data.optJSONArray("channels")?.nativeObjects().orEmpty()
    // A selected category id of 0 or less shows all channels; otherwise only channels with that
    // category_id.
    val channels = allChannels.filter { selectedCategoryId.intValue <= 0 || it.optInt("category_id") == selectedCategoryId.intValue }
    val category = categories.firstOrNull { it.optInt("id") == selectedCategoryId.intValue }
    // The channel is looked up among all channels, so it stays editable even when the category
    // filter hides its row.
    val channel = allChannels.firstOrNull { it.optInt("id") == selectedChannelId.intValue }
    // Each change is followed by a fresh editor from the server.
    val change: (suspend () -> String) -> Unit = { block ->
        job {
            val done = block()
            editor.value = api.editor(token, sourceId)
            done
        }
    }
    // One key function keyed by id, shared by every list in the panel.
    val key: (JSONObject) -> Any = { it.optInt("id") }

    Text("Шаблоны", color = NativeAdminText, fontWeight = FontWeight.SemiBold)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        val list = templates.value
        val chip = IptvAdminTemplatesItem(list, selectedTemplateId.intValue) { selectedTemplateId.intValue = it }
        items(
            list.size,
            key = IptvAdminTemplatesKey(key, list),
            contentType = IptvAdminTemplatesContentType(
                IptvAdminTemplatesDefaultContentType, list,
            ),
        ) { index -> chip(this, index) }
    }
    NativeAdminField(templateName, "Имя шаблона")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = {
            job {
                // A blank template name falls back to the source name from the editor data, or ""
                // when that data has no source object.
                val saved = api.saveTemplate(token, sourceId, templateName.value.ifBlank { nativeText(data.optJSONObject("source") ?: JSONObject(), "name") })
                // Saving a template goes through job, not change, so only the template list is
                // reloaded and the editor is left as it is.
                templates.value = api.templates(token)
                "Шаблон сохранён: ${nativeText(saved, "name")}."
            }
        }) { Text("Сохранить шаблон") }
        OutlinedButton(onClick = {
            change {
                // Applying needs a chosen template; afterwards the category and channel selections
                // are cleared, since the editor is reloaded.
                if (selectedTemplateId.intValue <= 0) error("Сначала выберите шаблон.")
                api.applyTemplate(token, sourceId, selectedTemplateId.intValue)
                selectedCategoryId.intValue = 0
                selectedChannelId.intValue = 0
                "Шаблон применён."
            }
        }) { Text("Применить шаблон") }
    }

    Text("Категории", color = NativeAdminText, fontWeight = FontWeight.SemiBold)
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 260.dp)) {
        // Picking a category also loads its name into the name field, for renaming, and drops the
        // channel selection.
        val row = IptvAdminCategoriesItem(categories, selectedCategoryId.intValue) {
            selectedCategoryId.intValue = it.optInt("id")
            categoryName.value = nativeText(it, "name")
            selectedChannelId.intValue = 0
        }
        items(
            categories.size,
            key = IptvAdminCategoriesKey(key, categories),
            contentType = IptvAdminCategoriesContentType(
                IptvAdminCategoriesDefaultContentType, categories,
            ),
        ) { index -> row(this, index) }
    }
    NativeAdminField(categoryName, "Название категории")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = {
            change {
                // The trimmed field text becomes the new category, which is then selected by the
                // id the server returns.
                val created = api.createCategory(token, sourceId, categoryName.value.trim())
                selectedCategoryId.intValue = created.optInt("id")
                "Категория создана."
            }
        }) { Text("Добавить") }
        if (category != null) {
            // Rename sends null for the hidden flag.
            OutlinedButton(onClick = { change { api.patchCategory(token, category.optInt("id"), categoryName.value.trim(), null); "Категория переименована." } }) { Text("Переименовать") }
            val hidden = category.optBoolean("is_hidden")
            OutlinedButton(onClick = {
                change {
                    // Sends the current name with the flag inverted; a visible category (hidden
                    // false) is sent true and the message reads "Категория скрыта.".
                    api.patchCategory(token, category.optInt("id"), nativeText(category, "name"), !hidden)
                    if (hidden) "Категория показана." else "Категория скрыта."
                }
            }) { Text(if (hidden) "Показать" else "Скрыть") }
            OutlinedButton(onClick = {
                change {
                    // After deletion the selection and name field are cleared, so the panel falls
                    // back to all channels.
                    api.deleteCategory(token, category.optInt("id"))
                    selectedCategoryId.intValue = 0
                    categoryName.value = ""
                    "Категория удалена."
                }
            }) { Text("Удалить категорию") }
            // The new order is computed at click time from the shown list: with ids [3, 8, 5],
            // moving 8 up gives from 1 and to 0, so [8, 3, 5] is sent; at either end coerceIn
            // keeps the index, and the same order is still sent.
            listOf(-1 to "Выше", 1 to "Ниже").forEach { (step, title) ->
                OutlinedButton(onClick = {
                    val ids = categories.map { it.optInt("id") }.toMutableList()
                    val from = ids.indexOf(category.optInt("id"))
                    val to = (from + step).coerceIn(0, ids.lastIndex)
                    ids.add(to, ids.removeAt(from))
                    change { api.orderCategories(token, sourceId, ids); "Порядок категорий сохранён." }
                }) { Text(title) }
            }
        }
    }

    Text(if (category != null) "Каналы: ${nativeText(category, "name")}" else "Все каналы", color = NativeAdminText, fontWeight = FontWeight.SemiBold)
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 300.dp)) {
        // Picking a channel copies its fields into the form; the form below appears only for the
        // selected channel.
        val row = IptvAdminChannelsItem(channels, selectedChannelId.intValue) {
            selectedChannelId.intValue = it.optInt("id")
            channelName.value = nativeText(it, "name")
            channelUrl.value = nativeText(it, "stream_url")
            channelEpg.value = nativeText(it, "epg_url")
            // A JSON null archive value shows as an empty field rather than "0".
            channelArchiveDays.value = if (it.isNull("archive_days")) "" else it.optInt("archive_days").toString()
        }
        items(
            channels.size,
            key = IptvAdminChannelsKey(key, channels),
            contentType = IptvAdminChannelsContentType(
                IptvAdminChannelsDefaultContentType, channels,
            ),
        ) { index -> row(this, index) }
    }
    if (channel != null) {
        NativeAdminField(channelName, "Название канала")
        NativeAdminField(channelUrl, "Ссылка потока")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            NativeAdminField(channelEpg, "EPG", Modifier.weight(1f))
            NativeAdminField(channelArchiveDays, "Архив, дней", Modifier.weight(1f))
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = {
                change {
                    // Archive days that do not parse as a number, including an empty field, are
                    // sent as null; the last two arguments are always null here.
                    api.patchChannel(
                        token, channel.optInt("id"), channelName.value.trim(), channelUrl.value.trim(), channelEpg.value.trim(),
                        channelArchiveDays.value.trim().toIntOrNull(), null, null,
                    )
                    "Канал сохранён."
                }
            }) { Text("Сохранить канал") }
            OutlinedButton(onClick = {
                change {
                    api.deleteChannel(token, channel.optInt("id"))
                    // Clearing the selection hides the channel form once the editor reloads.
                    selectedChannelId.intValue = 0
                    "Канал удалён."
                }
            }) { Text("Удалить канал") }
        }
    }

    Text("Перенести в категорию", color = NativeAdminText, fontWeight = FontWeight.SemiBold)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The target chips list the same categories as above; picking one only sets
        // targetCategoryId.
        val chip = IptvAdminTargetCategoriesItem(categories, targetCategoryId.intValue) { targetCategoryId.intValue = it }
        items(
            categories.size,
            key = IptvAdminTargetCategoriesKey(key, categories),
            contentType = IptvAdminTargetCategoriesContentType(
                IptvAdminTargetCategoriesDefaultContentType, categories,
            ),
        ) { index -> chip(this, index) }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = {
            change {
                // Moves just the selected channel and reports the server's "moved" count.
                if (channel == null || targetCategoryId.intValue <= 0) error("Выберите канал и категорию.")
                val moved = api.moveChannels(token, sourceId, targetCategoryId.intValue, listOf(channel.optInt("id")))
                "Перенесено каналов: ${moved.optInt("moved")}."
            }
        }) { Text("Перенести канал") }
        OutlinedButton(onClick = {
            change {
                // Moves every channel of the selected category into the target, again with the
                // server's count.
                if (category == null || targetCategoryId.intValue <= 0) error("Выберите категорию и цель.")
                val moved = api.moveAllChannels(token, category.optInt("id"), targetCategoryId.intValue)
                "Перенесено каналов: ${moved.optInt("moved")}."
            }
        }) { Text("Перенести все") }
    }
}

@Composable
internal fun NativeAdminField(state: MutableState<String>, label: String, modifier: Modifier = Modifier.fillMaxWidth(), singleLine: Boolean = true) {
    // The default modifier fills the width; a multi-line field, as for playlist URLs, grows with
    // its text.
    OutlinedTextField(state.value, { state.value = it }, modifier, label = { Text(label) }, singleLine = singleLine)
}

@Composable
private fun IptvCard(selected: Boolean, onClick: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    // Order matters: the outer padding spaces cards apart outside the card, clip comes before
    // background so the fill is rounded, and clickable before the inner padding so the padded area
    // also takes taps.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(shape)
            .background(if (selected) NativeAdminSelected else Color.White)
            .border(1.dp, if (selected) NativeAdminBlue else NativeAdminLine, shape)
            .clickable(onClick = onClick).padding(10.dp),
        content = content,
    )
}

@Composable
internal fun NativeAdminRowText(title: String, details: List<String>) {
    // The title is cut to one line with an ellipsis.
    Text(title, color = NativeAdminText, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    // Blank details are dropped before joining, so ["A", "", "B"] shows "A · B" and a hidden-flag
    // slot left empty adds no separator.
    Text(details.filter { it.isNotBlank() }.joinToString(" · "), color = NativeAdminMuted, fontSize = 12.sp)
}

/**
 * A device without a name falls back to "Плеер" and its id.
 */
internal fun PlayerRow(device: JSONObject, selected: Boolean, onSelect: () -> Unit, composer: Composer, changed: Int) = lowered(composer, changed) {
    IptvCard(selected, onSelect) {
        NativeAdminRowText(
            nativeText(device, "name").ifBlank { "Плеер ${device.optInt("id")}" },
            listOf(nativeText(device, "platform"), nativeText(device, "client_code"), if (device.optBoolean("vpn_mode")) "VPN вкл" else "VPN выкл"),
        )
    }
}

internal fun SourceRow(source: JSONObject, selected: Boolean, onSelect: () -> Unit, onCopy: () -> Unit, onOpen: () -> Unit, composer: Composer, changed: Int) =
    lowered(composer, changed) {
        IptvCard(selected, onSelect) {
            NativeAdminRowText(
                nativeText(source, "name").ifBlank { "IPTV ${source.optInt("id")}" },
                listOf(nativeText(source, "client_code"), nativeText(source, "route_mode"), nativeText(source, "status"), "${source.optInt("channel_count")} кан."),
            )
            val link = bestLink(source)
            // The link line with its copy and open buttons appears only when bestLink finds a
            // public URL or a first import URL.
            if (link.isNotBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(link, Modifier.weight(1f), color = NativeAdminBlue, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    TextButton(onClick = onCopy) { Text("Копировать") }
                    TextButton(onClick = onOpen) { Text("Открыть") }
                }
            }
        }
    }

@Composable
internal fun ClientRow(client: JSONObject, sources: List<JSONObject>, selected: Boolean, checked: Boolean, selectionMode: Boolean, onSelect: () -> Unit) {
    // A card is highlighted when it is the selected client or is checked in multi-select mode.
    IptvCard(selected || checked, onSelect) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // onCheckedChange is null, so the checkbox takes no taps of its own and the card's
            // click handler does the toggling.
            if (selectionMode) Checkbox(checked = checked, onCheckedChange = null, modifier = Modifier.padding(end = 8.dp))
            Column {
                NativeAdminRowText(
                    nativeText(client, "full_name").ifBlank { nativeText(client, "client_code") },
                    listOf(nativeText(client, "client_code"), nativeText(client, "phone"), "IPTV: ${sources.size}"),
                )
            }
        }
    }
}

@Composable
internal fun CategoryRow(category: JSONObject, selected: Boolean, onSelect: () -> Unit) {
    IptvCard(selected, onSelect) {
        // Only hidden categories get the "скрыта" marker; for visible ones the slot is blank and
        // dropped.
        NativeAdminRowText(nativeText(category, "name"), listOf("${category.optInt("channel_count")} кан.", if (category.optBoolean("is_hidden")) "скрыта" else ""))
    }
}

@Composable
internal fun ChannelRow(channel: JSONObject, selected: Boolean, onSelect: () -> Unit) {
    IptvCard(selected, onSelect) {
        // Shows the stream URL under the name, with "скрыт" only for hidden channels.
        NativeAdminRowText(nativeText(channel, "name"), listOf(nativeText(channel, "stream_url"), if (channel.optBoolean("is_hidden")) "скрыт" else ""))
    }
}

@Composable
internal fun NativeChip(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Selection is only displayed here; the caller's onClick decides what it changes.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        modifier = modifier,
    )
}

/** NativeChip in the lowered form the chip list items call; bit 2 of [default] stands for the default modifier. */
internal fun NativeChip(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit, composer: Composer, changed: Int, default: Int) =
    lowered(composer, changed) { NativeChip(label, selected, if (default and 4 != 0) Modifier else modifier, onClick) }

/** The text under [key], or "" when it is missing or JSON null. */
internal fun nativeText(item: JSONObject, key: String): String = if (item.isNull(key)) "" else item.optString(key).trim()

/**
 * Delegates to objects on this array.
 */
internal fun JSONArray.nativeObjects(): List<JSONObject> = objects(this)

/**
 * URLEncoder uses form encoding with UTF-8, so "a b&c" becomes "a+b%26c".
 */
internal fun String.urlArg(): String = URLEncoder.encode(this, "UTF-8")

/** The link to hand out for a source: its rendered playlist when there is one, else its first import URL. */
internal fun bestLink(source: JSONObject): String =
    nativeText(source, "public_url").ifBlank { source.optJSONArray("urls")?.optString(0).orEmpty().trim() }

internal fun copyNativeText(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Copies plain text under the clip label "IPTV"; an empty link is copied as an empty string.
    clipboard.setPrimaryClip(ClipData.newPlainText("IPTV", text))
}

internal fun openNativeUrl(context: Context, url: String) {
    // A blank link opens nothing.
    if (url.isBlank()) return
    // NEW_TASK lets the view intent start from a non-activity context, and runCatching swallows
    // the failure when no app can open the URL, so the tap then does nothing.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
