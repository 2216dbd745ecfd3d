/*
 * Builds the Compose screens of the VPN admin tool: a code login while no token is kept, otherwise
 * a three-tab workbench for clients, VPN profiles and a profile editor, plus the plain helpers
 * those screens call. The workbench keeps every list, selection and editor field in remembered
 * states. It hands those same state objects to the suspend action builders it launches in one
 * coroutine scope, so an action can write new lists and editor values straight back. fillProfile
 * is the one path that loads or clears the editor, and refreshAll reloads the user, nodes, clients
 * and profiles before re-filling the editor from the fresh copy of the selected profile.
 * vpnPayload turns the editor's text back into a request body, vpnState and clientVpnState give
 * the labels shown on rows and buttons, and two config helpers either queue a system download or
 * write text into the app's Downloads folder.
 */
package com.taldemex.cabinet

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.unit.dp
import java.io.File
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.time.LocalDate
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Editor presets: key and chip title. */
private val VpnPresets = listOf("trial" to "Пробный", "standard" to "Стандарт", "unlimited" to "Безлимит")

/** The VPN admin app: its own login by code, or the workbench when a token is stored (or seeded by the hub). */
@Composable
fun NativeVpnAdminApp() {
    // The application context goes to the api, so the remembered NativeVpnApi does not keep a
    // reference to the current activity.
    val context = LocalContext.current
    // remember keeps one api instance for as long as this composition lives, so recomposition does
    // not build a new one.
    val api = remember { NativeVpnApi(context.applicationContext) }
    // The stored token seeds the screen state, and orEmpty turns a missing token into "", which
    // the blank check below sends to the login.
    var token by remember { mutableStateOf(api.token.orEmpty()) }
    Surface(Modifier.fillMaxSize(), color = NativeAdminBg) {
        // A blank token, meaning empty or whitespace only, shows the login; any other value opens
        // the workbench with it.
        if (token.isBlank()) {
            NativeVpnLogin(api) { token = it }
        } else {
            NativeVpnWorkbench(api, token) {
                api.token = null
                token = ""
            }
        }
    }
}

/**
 * Reuses the shared code login with this app's title. For each attempt, NativeCodeLogin supplies
 * the entered code and its own message and busy states, and the login action is built from those
 * together with the api and onToken.
 */
@Composable
internal fun NativeVpnLogin(api: NativeVpnApi, onToken: (String) -> Unit) =
    NativeCodeLogin("Клиенты + VPN") { code, message, busy -> VpnAdminLoginAction(api, onToken, code, message, busy) }

/**
 * FlowRow needs the ExperimentalLayoutApi opt-in. The workbench owns all screen state, and each
 * button or row callback launches an action built over the state holders that action needs.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun NativeVpnWorkbench(api: NativeVpnApi, token: String, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts from the api's cached user, so the header can show the admin before the first refresh
    // answers.
    val user = remember { mutableStateOf(api.cachedUser) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // Tab keys must match both the keys passed to NativeAdminHeader and the branches of the when
    // below.
    val tab = remember { mutableStateOf("clients") }
    val clientQuery = remember { mutableStateOf("") }
    val profileQuery = remember { mutableStateOf("") }
    val serverNodes = remember { mutableStateOf(emptyList<JSONObject>()) }
    val clients = remember { mutableStateOf(emptyList<JSONObject>()) }
    val profiles = remember { mutableStateOf(emptyList<JSONObject>()) }
    // A selected id of 0 means nothing is selected, and fillProfile writes 0 for a missing id,
    // because optInt returns 0 when the key is absent.
    val selectedClientId = remember { mutableIntStateOf(0) }
    val selectedProfileId = remember { mutableIntStateOf(0) }
    // This set holds the profiles checked for bulk delete. It is kept apart from
    // selectedProfileId, which is the single profile loaded in the editor.
    val selectedProfileIds = remember { mutableStateOf(emptySet<Int>()) }
    // The editor fields are held as text; their starting values ("full", "active", "limited" and
    // the default security mode) are the same defaults fillProfile writes for a new VPN.
    val configName = remember { mutableStateOf("") }
    val serverNodeId = remember { mutableStateOf("") }
    val country = remember { mutableStateOf("") }
    val mode = remember { mutableStateOf("full") }
    val securityMode = remember { mutableStateOf("millo_vpn") }
    val status = remember { mutableStateOf("active") }
    val trafficLimit = remember { mutableStateOf("") }
    val trafficUsed = remember { mutableStateOf("") }
    val speedMbps = remember { mutableStateOf("") }
    val quotaMode = remember { mutableStateOf("limited") }
    val expiresAt = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }

    // Each call launches a new coroutine in the composition's scope. The same state holders are
    // passed in so the action can set busy, the lists, the editor and the message.
    val refresh: () -> Unit = {
        scope.launch(
            block = VpnAdminRefreshAction(
                busy, api, token, clientQuery, user, profileQuery, serverNodes, clients, profiles, selectedClientId, selectedProfileId,
                configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, quotaMode, expiresAt, notes, message,
            )
        )
    }
    // With null this clears the editor for a new VPN but keeps selectedClientId, because
    // fillProfile only changes the client when it is given a profile.
    val select: (JSONObject?) -> Unit = { profile ->
        fillProfile(selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, quotaMode, expiresAt, notes, selectedClientId, profile)
    }
    // The three delete callbacks take ids rather than rows. Besides the lists, they receive the
    // editor, the selections and the checked set, so a delete can reset whatever pointed at the
    // removed item.
    val deleteProfile: (Int) -> Unit = { id ->
        scope.launch(
            block = VpnAdminProfileDeleteAction(
                api, token, id, busy, selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed,
                speedMbps, quotaMode, expiresAt, notes, selectedClientId, selectedProfileIds, clientQuery, user, profileQuery, serverNodes, clients, profiles, message,
            )
        )
    }
    val deleteSelected: (List<Int>) -> Unit = { ids ->
        scope.launch(
            block = VpnAdminBulkDeleteAction(
                ids, busy, api, token, selectedProfileIds, selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit,
                trafficUsed, speedMbps, quotaMode, expiresAt, notes, selectedClientId, clientQuery, user, profileQuery, serverNodes, clients, profiles, message,
            )
        )
    }
    val deleteClient: (Int) -> Unit = { id ->
        scope.launch(
            block = VpnAdminClientDeleteAction(
                api, token, id, busy, selectedClientId, selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit,
                trafficUsed, speedMbps, quotaMode, expiresAt, notes, clientQuery, user, profileQuery, serverNodes, clients, profiles, message,
            )
        )
    }
    // Runs refresh on first composition and again whenever the token changes. refresh launches
    // into the remembered scope, not the effect's own scope, so a load already started is not
    // cancelled when the effect restarts.
    LaunchedEffect(token) { refresh() }

    Column(Modifier.fillMaxSize()) {
        // The header gets the refresh and logout callbacks and writes the chosen tab key into tab.
        NativeAdminHeader("Клиенты + VPN", user.value, busy.value, message.value, listOf("clients" to "Клиенты", "profiles" to "VPN", "editor" to "Редактор"), tab, refresh, onLogout)
        // weight(1f) gives this column the height left under the header, and it scrolls vertically
        // as a whole; the lazy lists inside it therefore need a bounded height.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Selecting a client also clears the editor into a new VPN for that client, while
            // selecting a profile loads it and switches to the editor tab. The checkbox toggle
            // adds the id to the set or removes it, and the else branch draws the editor for
            // "editor" or any other key.
            when (tab.value) {
                "clients" -> ClientPickerCard(
                    clientQuery, clients.value, VpnAdminProfilesForClient(profiles), selectedClientId.intValue,
                    onSearch = {
                        scope.launch(
                            block = VpnAdminClientSearchAction(
                                busy, clientQuery, api, token, user, profileQuery, serverNodes, clients, profiles, selectedClientId, selectedProfileId,
                                configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, quotaMode, expiresAt, notes, message,
                            )
                        )
                    },
                    onCreate = {
                        scope.launch(
                            block = VpnAdminClientCreateAction(
                                api, token, clientQuery, message, busy, user, profileQuery, serverNodes, clients, profiles, selectedClientId, selectedProfileId,
                                configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, quotaMode, expiresAt, notes,
                            )
                        )
                    },
                    onSelect = { client ->
                        selectedClientId.intValue = client.optInt("id")
                        select(null)
                    },
                    onDelete = { deleteClient(it.optInt("id")) },
                )
                "profiles" -> VpnProfilesCard(
                    profileQuery, profiles.value, VpnAdminNodeForProfile(serverNodes), selectedProfileId.intValue, selectedProfileIds.value,
                    onSearch = { scope.launch(block = VpnAdminProfileSearchAction(api, token, busy, profileQuery, profiles, serverNodes, message)) },
                    onSelect = { profile ->
                        select(profile)
                        tab.value = "editor"
                    },
                    onToggleSelect = { profile ->
                        val id = profile.optInt("id")
                        selectedProfileIds.value = if (id in selectedProfileIds.value) selectedProfileIds.value - id else selectedProfileIds.value + id
                    },
                    onPauseResume = { row ->
                        scope.launch(
                            block = VpnAdminRowPauseResumeAction(
                                row, api, token, busy, clientQuery, user, profileQuery, serverNodes, clients, profiles, selectedClientId, selectedProfileId,
                                configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, quotaMode, expiresAt, notes, message,
                            )
                        )
                    },
                    onDownload = { row -> scope.launch(block = VpnAdminRowDownloadAction(context, token, row, api, busy, message)) },
                    onDelete = { deleteProfile(it.optInt("id")) },
                    onDeleteSelected = { deleteSelected(selectedProfileIds.value.toList()) },
                )
                else -> {
                    // The client is looked up only in the currently loaded search results. If the
                    // selected id is not among them, the text reads as not selected even though
                    // selectedClientId is non-zero.
                    val client = clients.value.firstOrNull { it.optInt("id") == selectedClientId.intValue }
                    Text(client?.let { "Клиент: ${nativeText(it, "full_name")} (${nativeText(it, "client_code")})" } ?: "Клиент не выбран", color = NativeAdminText)
                    // One preset applier is built per composition and shared by the three chips;
                    // each chip passes its own key.
                    val preset = VpnAdminPresetApply(mode, securityMode, quotaMode, trafficLimit, speedMbps, status, expiresAt, notes)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Preset chips are never drawn as selected, because they only write values
                        // into the fields and keep no state of their own.
                        VpnPresets.forEach { (key, title) -> NativeChip(title, false, Modifier) { preset(key) } }
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Node ids are compared as text. For example, a node with id 4 matches
                        // when serverNodeId holds "4".
                        serverNodes.value.forEach { node ->
                            val id = node.optInt("id").toString()
                            // Picking a node also copies that node's country into the country
                            // field, overwriting whatever was typed there.
                            NativeChip("${nativeText(node, "name")} · ${nativeText(node, "country")}", serverNodeId.value == id, Modifier) {
                                serverNodeId.value = id
                                country.value = nativeText(node, "country")
                            }
                        }
                    }
                    // Each field edits its state directly, so typed values live only in memory
                    // until the save action sends them.
                    NativeAdminField(configName, "Имя конфига")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        NativeAdminField(country, "Страна", Modifier.weight(1f))
                        NativeAdminField(mode, "Режим", Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        NativeAdminField(securityMode, "Защита", Modifier.weight(1f))
                        NativeAdminField(status, "Статус", Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        NativeAdminField(trafficLimit, "Лимит, GB", Modifier.weight(1f))
                        NativeAdminField(trafficUsed, "Израсходовано, GB", Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        NativeAdminField(speedMbps, "Скорость, Мбит/с", Modifier.weight(1f))
                        NativeAdminField(quotaMode, "Квота", Modifier.weight(1f))
                    }
                    NativeAdminField(expiresAt, "Действует до")
                    NativeAdminField(notes, "Заметки", singleLine = false)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The label depends on selectedProfileId, so the same button creates when
                        // it is 0 and saves when it is positive. In this call quotaMode comes
                        // before speedMbps, the order vpnPayload takes them in, while the other
                        // action calls pass speedMbps first; check the builder's parameter order
                        // before moving any argument.
                        Button(onClick = {
                            scope.launch(
                                block = VpnAdminProfileSaveAction(
                                    api, token, clients, selectedClientId, message, tab, busy, selectedProfileId, configName, serverNodeId, country, mode,
                                    securityMode, status, trafficLimit, trafficUsed, quotaMode, speedMbps, expiresAt, notes, clientQuery, user, profileQuery, serverNodes, profiles,
                                )
                            )
                        }) { Text(if (selectedProfileId.intValue > 0) "Сохранить VPN" else "Создать VPN") }
                        // Clears the editor for a new VPN and keeps the selected client.
                        OutlinedButton(onClick = { select(null) }) { Text("Новый VPN") }
                    }
                    // The row is looked up in the current profile list, so the pause, extend and
                    // download buttons appear only for a saved profile that the last profile
                    // search returned.
                    val row = profiles.value.firstOrNull { it.optInt("id") == selectedProfileId.intValue }
                    if (row != null) {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The label follows vpnState, so an expired profile shows Pause rather
                            // than Resume; only the status "paused" gives Resume.
                            OutlinedButton(onClick = {
                                scope.launch(
                                    block = VpnAdminEditorPauseResumeAction(
                                        row, api, token, busy, clientQuery, user, profileQuery, serverNodes, clients, profiles, selectedClientId, selectedProfileId,
                                        configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, quotaMode, expiresAt, notes, message,
                                    )
                                )
                            }) { Text(if (vpnState(row) == "paused") "Возобновить" else "Пауза") }
                            OutlinedButton(onClick = {
                                scope.launch(
                                    block = VpnAdminProfileExtendAction(
                                        api, token, row, busy, clientQuery, user, profileQuery, serverNodes, clients, profiles, selectedClientId, selectedProfileId,
                                        configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, quotaMode, expiresAt, notes, message,
                                    )
                                )
                            }) { Text("+30 дней и 100 GB") }
                            // Downloading uses the row from the list, not the editor fields, so
                            // unsaved edits do not affect the file that is fetched.
                            OutlinedButton(onClick = {
                                scope.launch(block = VpnAdminEditorDownloadAction(context, token, row, api, busy, message))
                            }) { Text("Скачать конфиг") }
                        }
                    }
                }
            }
        }
    }
}

/** The client search and create field and the client list, each client with its VPN profiles and state. */
@Composable
internal fun ClientPickerCard(
    query: MutableState<String>,
    clients: List<JSONObject>,
    profilesFor: (Int) -> List<JSONObject>,
    selectedClientId: Int,
    onSearch: () -> Unit,
    onCreate: () -> Unit,
    onSelect: (JSONObject) -> Unit,
    onDelete: (JSONObject) -> Unit,
) {
    // This one query field serves both the search and the new-client button, so a client is
    // created from whatever text is typed here.
    NativeAdminField(query, "Имя, телефон или client_code")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onSearch) { Text("Найти") }
        Button(onClick = onCreate) { Text("Создать клиента") }
    }
    // heightIn(max) bounds the lazy list. It sits inside the workbench's vertically scrolling
    // column, and Compose throws when a vertically scrolling lazy list is measured with unbounded
    // height.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
        // The row renderer is built once per list content and called with the item scope and an
        // index.
        val row = VpnAdminClientsItem(clients, profilesFor, selectedClientId, onSelect, onDelete)
        // Keys come from each client's id. Compose requires distinct keys, so every listed client
        // needs its own id, and optInt yields 0 for a missing one.
        items(
            clients.size,
            key = VpnAdminClientsKey({ (it as JSONObject).optInt("id") }, clients),
            contentType = VpnAdminClientsContentType(
                VpnAdminClientsDefaultContentType, clients,
            ),
        ) { index -> row(this, index) }
    }
}

/** The VPN profile search, the bulk delete of the checked profiles, and the profile list. */
@Composable
internal fun VpnProfilesCard(
    query: MutableState<String>,
    profiles: List<JSONObject>,
    nodeFor: (JSONObject) -> JSONObject?,
    selectedProfileId: Int,
    selectedProfileIds: Set<Int>,
    onSearch: () -> Unit,
    onSelect: (JSONObject) -> Unit,
    onToggleSelect: (JSONObject) -> Unit,
    onPauseResume: (JSONObject) -> Unit,
    onDownload: (JSONObject) -> Unit,
    onDelete: (JSONObject) -> Unit,
    onDeleteSelected: () -> Unit,
) {
    // The profile search has its own query, separate from the client query.
    Row(verticalAlignment = Alignment.CenterVertically) {
        NativeAdminField(query, "Поиск VPN", Modifier.weight(1f))
        TextButton(onClick = onSearch) { Text("Найти") }
    }
    // The bulk delete button appears only while at least one profile is checked, and it shows how
    // many are checked.
    if (selectedProfileIds.isNotEmpty()) OutlinedButton(onClick = onDeleteSelected) { Text("Удалить выбранные: ${selectedProfileIds.size}") }
    // The same bounded height as the client list, needed for the same reason inside the scrolling
    // column.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 520.dp)) {
        val row = VpnAdminProfilesItem(
            profiles, nodeFor, selectedProfileId, selectedProfileIds, onSelect, onToggleSelect, onPauseResume, onDownload, onDelete,
        )
        // Keys come from the profile id, so every profile in the list needs a distinct id.
        items(
            profiles.size,
            key = VpnAdminProfilesKey({ (it as JSONObject).optInt("id") }, profiles),
            contentType = VpnAdminProfilesContentType(
                VpnAdminProfilesDefaultContentType, profiles,
            ),
        ) { index -> row(this, index) }
    }
}

/**
 * The modifier order shapes the card. The outer vertical padding lies outside the clip, so the gap
 * between cards takes no clicks. Clip comes before background and border, so both are rounded. The
 * inner padding comes after clickable, so the whole card, padding included, reacts to a tap.
 */
@Composable
private fun VpnCard(selected: Boolean, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(shape)
            .background(if (selected) NativeAdminSelected else Color.White)
            .border(1.dp, if (selected) NativeAdminBlue else NativeAdminLine, shape)
            .clickable(onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
private fun VpnRowText(title: String, details: List<String>, modifier: Modifier) {
    Column(modifier) { NativeAdminRowText(title, details) }
}

/**
 * The title falls back to client_code when full_name is blank; the details list the code, the
 * phone, the number of profiles and the client's VPN state.
 */
@Composable
internal fun ClientRow(client: JSONObject, profiles: List<JSONObject>, selected: Boolean, vpnState: String, onClick: () -> Unit, onDelete: () -> Unit) {
    VpnCard(selected, onClick) {
        VpnRowText(
            nativeText(client, "full_name").ifBlank { nativeText(client, "client_code") },
            listOf(nativeText(client, "client_code"), nativeText(client, "phone"), "VPN: ${profiles.size}", vpnState),
            Modifier.weight(1f),
        )
        TextButton(onClick = onDelete) { Text("Удалить") }
    }
}

@Composable
internal fun VpnProfileRow(
    profile: JSONObject,
    node: JSONObject?,
    selected: Boolean,
    checked: Boolean,
    onSelect: () -> Unit,
    onToggleSelect: () -> Unit,
    onPauseResume: () -> Unit,
    onDownload: () -> Unit,
    onDelete: () -> Unit,
) {
    // The card is highlighted when the profile is either open in the editor or checked, and
    // tapping the card opens it in the editor.
    VpnCard(selected || checked, onSelect) {
        // The checkbox ignores the new value it reports and calls the toggle, so the checked set
        // stays the only source of truth.
        Checkbox(checked = checked, onCheckedChange = { onToggleSelect() })
        Column(Modifier.weight(1f)) {
            // The title falls back to "VPN" plus the id. Traffic shows "0" for blank usage and "∞"
            // for a blank limit, so 3.5 GB used with no limit reads "3.5/∞ GB".
            VpnRowText(
                nativeText(profile, "config_name").ifBlank { "VPN ${profile.optInt("id")}" },
                listOf(
                    nativeText(profile, "client_code"), node?.let { nativeText(it, "name") }.orEmpty(), vpnState(profile),
                    "${nativeText(profile, "traffic_used_gb").ifBlank { "0" }}/${nativeText(profile, "traffic_limit_gb").ifBlank { "∞" }} GB",
                    nativeText(profile, "expires_at"),
                ),
                Modifier,
            )
            Row {
                // As in the editor, only "paused" shows Resume, and an expired profile offers
                // Pause.
                TextButton(onClick = onPauseResume) { Text(if (vpnState(profile) == "paused") "Возобновить" else "Пауза") }
                TextButton(onClick = onDownload) { Text("Скачать") }
                TextButton(onClick = onDelete) { Text("Удалить") }
            }
        }
    }
}

/**
 * Uses form encoding, so a space becomes "+" and "&" becomes "%26"; for example "a b&c" becomes
 * "a+b%26c".
 */
internal fun vpnUrlArg(value: String): String = URLEncoder.encode(value, "UTF-8")

internal fun vpnObjects(array: JSONArray): List<JSONObject> = objects(array)

/** The digits of the text, without spaces, pluses or dashes. */
internal fun String.compactDigits(): String = filter { it.isDigit() }

/** The file name of the response's Content-Disposition header, or [fallback] when it names none. */
internal fun fileNameFromResponse(connection: HttpURLConnection, fallback: String): String =
    connection.getHeaderField("Content-Disposition")
        ?.let { Regex("filename=\"?([^\";]+)\"?").find(it)?.groupValues?.get(1) }
        ?.substringAfterLast('/')?.trim()?.ifBlank { null }
        ?: fallback

/**
 * Reloads the workbench: the signed-in user, the enabled server nodes, the clients found by [query], the VPN profiles found
 * by the profile query, and the editor from the selected profile's new copy (cleared when that profile is gone).
 */
internal suspend fun refreshAll(
    api: NativeVpnApi,
    token: String,
    clientQuery: MutableState<String>,
    user: MutableState<JSONObject?>,
    profileQuery: MutableState<String>,
    serverNodes: MutableState<List<JSONObject>>,
    clients: MutableState<List<JSONObject>>,
    profiles: MutableState<List<JSONObject>>,
    selectedClientId: MutableIntState,
    selectedProfileId: MutableIntState,
    configName: MutableState<String>,
    serverNodeId: MutableState<String>,
    country: MutableState<String>,
    mode: MutableState<String>,
    securityMode: MutableState<String>,
    status: MutableState<String>,
    trafficLimit: MutableState<String>,
    trafficUsed: MutableState<String>,
    speedMbps: MutableState<String>,
    quotaMode: MutableState<String>,
    expiresAt: MutableState<String>,
    notes: MutableState<String>,
    query: String = clientQuery.value,
) {
    // The calls run one after another in this order. If one throws, the later lists are not
    // reloaded and keep their old values. The user is also written to the api's cache for the next
    // start.
    user.value = api.me(token).also { api.cachedUser = it }
    serverNodes.value = api.serverNodes(token)
    // The client list uses the query argument, which defaults to the current field text, so a
    // caller can search with a value before the field holds it.
    clients.value = api.clients(token, query)
    profiles.value = api.vpnProfiles(token, profileQuery.value)
    // The editor is re-filled only while a profile is selected. When that profile has left the
    // list, selected is null and fillProfile clears the editor and sets the id to 0. When it is
    // still listed, unsaved edits in the editor are replaced by the server's copy.
    if (selectedProfileId.intValue > 0) {
        val selected = profiles.value.firstOrNull { it.optInt("id") == selectedProfileId.intValue }
        fillProfile(selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, quotaMode, expiresAt, notes, selectedClientId, selected)
    }
}

/** Fills the editor from [profile] and selects it with its client; null starts a new VPN for the selected client. */
internal fun fillProfile(
    selectedProfileId: MutableIntState,
    configName: MutableState<String>,
    serverNodeId: MutableState<String>,
    country: MutableState<String>,
    mode: MutableState<String>,
    securityMode: MutableState<String>,
    status: MutableState<String>,
    trafficLimit: MutableState<String>,
    trafficUsed: MutableState<String>,
    speedMbps: MutableState<String>,
    quotaMode: MutableState<String>,
    expiresAt: MutableState<String>,
    notes: MutableState<String>,
    selectedClientId: MutableIntState,
    profile: JSONObject?,
) {
    // A missing profile becomes an empty object, so every field gets "" or its default through the
    // same code path.
    val source = profile ?: JSONObject()
    // A new VPN gets id 0, which the save button reads as create.
    selectedProfileId.intValue = source.optInt("id")
    configName.value = nativeText(source, "config_name")
    serverNodeId.value = nativeText(source, "server_node_id")
    country.value = nativeText(source, "country")
    // Blank values get defaults: "full" mode, the default security mode, "active" status and
    // "limited" quota.
    mode.value = nativeText(source, "mode").ifBlank { "full" }
    securityMode.value = nativeText(source, "security_mode").ifBlank { "millo_vpn" }
    status.value = nativeText(source, "status").ifBlank { "active" }
    trafficLimit.value = nativeText(source, "traffic_limit_gb")
    trafficUsed.value = nativeText(source, "traffic_used_gb")
    speedMbps.value = nativeText(source, "speed_limit_mbps")
    quotaMode.value = nativeText(source, "quota_mode").ifBlank { "limited" }
    expiresAt.value = nativeText(source, "expires_at")
    notes.value = nativeText(source, "notes")
    // Only a real profile moves the client selection to its client_id; null leaves the chosen
    // client in place.
    if (profile != null) selectedClientId.intValue = profile.optInt("client_id")
}

/** The body of a VPN profile create or patch; blank numbers and dates go as null. */
internal fun vpnPayload(
    clientCode: String,
    configName: String,
    serverNodeId: String,
    country: String,
    mode: String,
    securityMode: String,
    status: String,
    trafficLimit: String,
    trafficUsed: String,
    quotaMode: String,
    speedMbps: String,
    expiresAt: String,
    notes: String,
): JSONObject = JSONObject()
    .put("client_code", clientCode)
    .put("config_name", configName.trim())
    .put("server_node_id", serverNodeId.trim().toIntOrNull() ?: JSONObject.NULL)
    .put("country", country.trim())
    .put("mode", mode.trim())
    .put("security_mode", securityMode.trim())
    .put("status", status.trim())
    .put("traffic_limit_gb", trafficLimit.trim().toDoubleOrNull() ?: JSONObject.NULL)
    .put("traffic_used_gb", trafficUsed.trim().toDoubleOrNull() ?: 0)
    .put("quota_mode", quotaMode.trim())
    .put("speed_limit_mbps", speedMbps.trim().toIntOrNull() ?: JSONObject.NULL)
    .put("expires_at", expiresAt.trim().ifBlank { null } ?: JSONObject.NULL)
    .put("notes", notes.trim())

/** Fills the editor's terms from a preset: trial (3 days, 10 GB), standard (30 days, 100 GB) or unlimited (30 days). */
internal fun applyPreset(
    mode: MutableState<String>,
    securityMode: MutableState<String>,
    quotaMode: MutableState<String>,
    trafficLimit: MutableState<String>,
    speedMbps: MutableState<String>,
    status: MutableState<String>,
    expiresAt: MutableState<String>,
    notes: MutableState<String>,
    preset: String,
) {
    // Unlimited switches the security mode and quota mode and leaves the traffic limit and speed
    // blank.
    val unlimited = preset == "unlimited"
    mode.value = "full"
    securityMode.value = if (unlimited) "forpost" else "millo_vpn"
    quotaMode.value = if (unlimited) "unlimited" else "limited"
    // Trial gives 10 GB and 20 Mbit/s. Standard, and any key not matched here, gives 100 GB and
    // 100 Mbit/s.
    trafficLimit.value = when (preset) { "trial" -> "10"; "unlimited" -> ""; else -> "100" }
    speedMbps.value = when (preset) { "trial" -> "20"; "unlimited" -> ""; else -> "100" }
    status.value = "active"
    // Expiry is today plus 3 days for trial and plus 30 days otherwise, written in ISO yyyy-MM-dd
    // form.
    expiresAt.value = LocalDate.now().plusDays(if (preset == "trial") 3 else 30).toString()
    // The note becomes the preset's chip title; an unknown key leaves it empty.
    notes.value = VpnPresets.firstOrNull { it.first == preset }?.second.orEmpty()
}

/** The client_code of the selected client, or "" when no listed client is selected. */
internal fun selectedClientCode(clients: MutableState<List<JSONObject>>, selectedClientId: MutableIntState): String =
    clients.value.firstOrNull { it.optInt("id") == selectedClientId.intValue }?.let { nativeText(it, "client_code") }.orEmpty()

/** The segment new clients get: the signed-in admin's own, or "" for the server's default. */
internal fun segmentForCreate(user: JSONObject?): String = user?.let { nativeText(it, "segment_code") }.orEmpty()

/**
 * Returns the loaded profiles whose client_id equals the given id, and an empty list when none
 * match.
 */
internal fun profilesFor(profiles: MutableState<List<JSONObject>>, clientId: Int): List<JSONObject> =
    profiles.value.filter { it.optInt("client_id") == clientId }

/**
 * A profile without server_node_id reads as 0 and matches only a node whose id is 0; a null
 * profile gives null.
 */
internal fun nodeFor(serverNodes: MutableState<List<JSONObject>>, profile: JSONObject?): JSONObject? =
    profile?.let { serverNodes.value.firstOrNull { node -> node.optInt("id") == it.optInt("server_node_id") } }

/** A profile's state: its status ("paused", ...), or "expired" for an active profile past its date. */
internal fun vpnState(profile: JSONObject): String {
    // A blank status counts as active.
    val status = nativeText(profile, "status").ifBlank { "active" }
    // take(10) keeps the date part of a timestamp, so a value with a time still compares as a
    // plain date.
    val expires = nativeText(profile, "expires_at").take(10)
    // ISO dates compare correctly as text. The comparison is strict, so a profile whose date is
    // today is not yet expired, and only an active profile can become "expired".
    return if (status == "active" && expires.isNotBlank() && expires < LocalDate.now().toString()) "expired" else status
}

/** A client's VPN state: "none" without profiles, "active" when one of them is, else the first one's state. */
internal fun clientVpnState(client: JSONObject, profiles: List<JSONObject>): String = when {
    // A client counts as active when any one profile is active, even if its other profiles are
    // paused or expired.
    profiles.isEmpty() -> "none"
    profiles.any { vpnState(it) == "active" } -> "active"
    else -> vpnState(profiles.first())
}

/** Hands the profile's config download (with the bearer token) to the system DownloadManager; returns the file it saves to. */
internal fun enqueueVpnConfigDownload(context: Context, token: String, profile: JSONObject): String {
    // The file name comes from the profile id; for example, id 12 gives "vpn-12.conf".
    val id = profile.optInt("id")
    val fileName = "vpn-$id.conf"
    // The request carries the token as a bearer header, uses the config name as the notification
    // title or the file name when the name is blank, and saves into the app's external Downloads
    // folder.
    val request = DownloadManager.Request(Uri.parse("https://api.example/api/v1/vpn/profiles/$id/download"))
        .addRequestHeader("Authorization", "Bearer $token")
        .setTitle(nativeText(profile, "config_name").ifBlank { fileName })
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
    (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    // The returned path is built here from the same folder and name. enqueue only queues the
    // download, so the file may not exist yet when this returns.
    return File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName).path
}

/** Saves a downloaded config in the app's Downloads folder (its files folder without external storage); returns the path. */
internal fun saveVpnConfig(context: Context, fileName: String, content: String): String {
    // Falls back to internal files storage when the external folder is unavailable. writeText uses
    // UTF-8 and replaces any file already under that name.
    val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir, fileName)
    file.writeText(content)
    return file.path
}
