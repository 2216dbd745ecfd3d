// Stand-in for api.example (/api/v1), the admin API of the native admin apps: the admin login shared with the hub
// (one-time codes issued by login.issueLoginCode, exchanged for bearer tokens that the hub's servers accept too),
// the signed-in account, clients, the IPTV block (sources imported from M3U playlists into categories and channels,
// templates, rendered playlists, player devices and their VPN mode) and the VPN block (VPN profiles of the clients
// on server nodes: create, edit, pause, resume, extend, delete, and their WireGuard config as a download). The
// remote playlists the server would download, the player devices that would register themselves and the server
// nodes its operators set up are handed in by publishPlaylist, registerPlayerDevice and addServerNode. State lives
// in memory.
package stubs

import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class ApiBackend(val login: PanelSiteBackend) {
    private val random = SecureRandom()
    private var lastId = 0
    val clients = LinkedHashMap<Int, JSONObject>()
    /** The cabinet password each client was created with, kept apart from the client as a server would. */
    val cabinetPasswords = HashMap<Int, String>()

    private fun nextId() = ++lastId

    private fun detail(status: Int, text: String) = json(status, JSONObject().put("detail", text))

    @Synchronized
    fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return detail(400, "Bad request")
        val path = url.encodedPath.removePrefix("/api/v1/").split("/")
        val method = request.method.orEmpty()
        if (method == "POST" && path == listOf("workspace", "app-login-code", "exchange")) return login.handle(request)
        val body = request.jsonBody()
        val admin = login.loginForToken(request.getHeader("Authorization")?.removePrefix("Bearer "))
            ?: return detail(401, "Not authenticated")
        return when {
            method == "GET" && path == listOf("auth", "me") -> json(200, account(admin))
            path[0] == "clients" -> clientsRoute(method, path, body, url.queryParameter("q"), url.queryParameter("sort_dir"))
            path[0] == "iptv" || path[0] == "player-devices" -> iptvRoute(method, path, body)
            path[0] == "vpn" || path[0] == "server-nodes" -> vpnRoute(method, path, body, url.queryParameter("q"), url.queryParameter("enabled"))
            else -> null
        } ?: detail(404, "Not Found")
    }

    private fun account(login: String) = JSONObject().put("login", login).put("role", "admin")

    private fun clientsRoute(method: String, path: List<String>, body: JSONObject, q: String?, sortDir: String?): MockResponse? = when {
        method == "GET" && path.size == 1 -> {
            val query = q.orEmpty().trim().lowercase()
            val found = clients.values.filter { client ->
                query.isEmpty() || listOf("full_name", "phone", "client_code").any { client.optString(it).lowercase().contains(query) }
            }
            json(200, JSONArray(if (sortDir == "desc") found.reversed() else found))
        }
        method == "POST" && path.size == 1 -> {
            val name = body.optString("full_name").trim()
            if (name.isEmpty()) {
                detail(422, "full_name is required")
            } else {
                val id = nextId()
                val client = JSONObject(body.toString()).put("id", id).put("full_name", name).put("client_code", "CL%05d".format(id))
                    .put("created_at", Instant.now().toString())
                client.remove("cabinet_password")?.let { cabinetPasswords[id] = it.toString() }
                clients[id] = client
                json(201, client)
            }
        }
        method == "DELETE" && path.size == 2 ->
            if (path[1].toIntOrNull()?.let(clients::remove) == null) {
                detail(404, "Клиент не найден")
            } else {
                vpnProfiles.values.removeIf { it.optInt("client_id") == path[1].toInt() }
                cabinetPasswords.remove(path[1].toInt())
                json(200, JSONObject().put("ok", true))
            }
        else -> null
    }

    // ---- IPTV ----

    private val playlists = HashMap<String, String>()
    val sources = LinkedHashMap<Int, JSONObject>()
    val categories = LinkedHashMap<Int, JSONObject>()
    val channels = LinkedHashMap<Int, JSONObject>()
    val devices = LinkedHashMap<Int, JSONObject>()

    /** Makes an M3U playlist downloadable at [url] for imports (the internet, as far as this server knows it). */
    @Synchronized
    fun publishPlaylist(url: String, m3u: String) {
        playlists[url] = m3u
    }

    /** A player device that signed in on a TV box, as it appears in the device list. */
    @Synchronized
    fun registerPlayerDevice(name: String, platform: String = "android-tv"): JSONObject {
        val id = nextId()
        return JSONObject().put("id", id).put("name", name).put("platform", platform).put("vpn_mode", false)
            .put("route_mode", "direct:origin_redirect").also { devices[id] = it }
    }

    private fun iptvRoute(method: String, path: List<String>, body: JSONObject): MockResponse? {
        val id = path.getOrNull(2)?.toIntOrNull()
        val action = path.getOrNull(3)
        return when {
            method == "GET" && path == listOf("iptv", "sources") -> json(200, JSONArray(sources.values.map(::sourceView)))
            method == "GET" && path == listOf("iptv", "templates") -> json(200, JSONArray(sources.values.filter { it.optBoolean("is_template") }.map(::sourceView)))
            method == "GET" && path == listOf("player-devices") -> json(200, JSONObject().put("items", JSONArray(devices.values)))
            method == "POST" && path == listOf("iptv", "import") -> import(body)
            method == "POST" && path == listOf("iptv", "vpn-mode") -> iptvVpnMode(body)
            method == "POST" && path == listOf("iptv", "categories") -> createCategory(body)
            method == "POST" && path == listOf("iptv", "channels", "move") -> moveChannels(body)
            method == "POST" && path[0] == "player-devices" && path.getOrNull(2) == "vpn-mode" -> {
                val device = devices[path[1].toIntOrNull()] ?: return detail(404, "Плеер не найден")
                json(200, setVpnMode(device, body))
            }
            path.getOrNull(1) == "sources" && id != null -> {
                val source = sources[id] ?: return detail(404, "Источник не найден")
                when {
                    method == "GET" && action == "editor" -> json(200, editorView(source))
                    method == "POST" && action == "render" -> render(source, body)
                    method == "POST" && action == "categories" && path.getOrNull(4) == "order" -> orderCategories(source, body)
                    method == "POST" && action == "save-template" -> {
                        val template = JSONObject().put("id", nextId()).put("name", body.optString("name").ifBlank { source.optString("name") })
                            .put("is_template", true).put("status", "template").put("urls", source.optJSONArray("urls") ?: JSONArray())
                        sources[template.getInt("id")] = template
                        copyContent(source.getInt("id"), template.getInt("id"))
                        json(201, sourceView(template))
                    }
                    method == "POST" && action == "apply-template" -> {
                        val template = sources[body.optInt("template_source_id")]?.takeIf { it.optBoolean("is_template") }
                            ?: return detail(404, "Шаблон не найден")
                        clearContent(id)
                        copyContent(template.getInt("id"), id)
                        json(200, JSONObject().put("ok", true).put("channels", channelsOf(id).size))
                    }
                    else -> null
                }
            }
            path.getOrNull(1) == "categories" && id != null -> {
                val category = categories[id] ?: return detail(404, "Категория не найдена")
                when {
                    method == "PATCH" -> {
                        val name = body.optString("name").trim()
                        if (name.isEmpty()) return detail(422, "name is required")
                        category.put("name", name)
                        if (body.has("is_hidden")) category.put("is_hidden", body.getBoolean("is_hidden"))
                        json(200, category)
                    }
                    method == "DELETE" -> {
                        categories.remove(id)
                        val removed = channels.values.filter { it.optInt("category_id") == id }
                        removed.forEach { channels.remove(it.getInt("id")) }
                        json(200, JSONObject().put("ok", true).put("deleted_channels", removed.size))
                    }
                    method == "POST" && action == "move-all" -> {
                        val target = categories[body.optInt("target_category_id")]
                        if (target == null || target.optInt("source_id") != category.optInt("source_id") || target === category) {
                            return detail(422, "Неверная целевая категория")
                        }
                        val moved = channels.values.filter { it.optInt("category_id") == id }
                        moved.forEach { it.put("category_id", target.getInt("id")) }
                        json(200, JSONObject().put("moved", moved.size))
                    }
                    else -> null
                }
            }
            path.getOrNull(1) == "channels" && id != null -> {
                val channel = channels[id] ?: return detail(404, "Канал не найден")
                when (method) {
                    "PATCH" -> patchChannel(channel, body)
                    "DELETE" -> {
                        channels.remove(id)
                        json(200, JSONObject().put("ok", true))
                    }
                    else -> null
                }
            }
            else -> null
        }
    }

    private fun categoriesOf(sourceId: Int) =
        categories.values.filter { it.optInt("source_id") == sourceId }.sortedBy { it.optInt("sort_order") }

    private fun channelsOf(sourceId: Int) = channels.values.filter { it.optInt("source_id") == sourceId }

    private fun sourceView(source: JSONObject) = JSONObject(source.toString()).put("channel_count", channelsOf(source.getInt("id")).size)

    private fun editorView(source: JSONObject): JSONObject {
        val sourceId = source.getInt("id")
        val cats = categoriesOf(sourceId)
        val order = cats.map { it.getInt("id") }
        return JSONObject()
            .put("source", sourceView(source))
            .put("categories", JSONArray(cats.map { category -> JSONObject(category.toString()).put("channel_count", channels.values.count { it.optInt("category_id") == category.getInt("id") }) }))
            .put("channels", JSONArray(channelsOf(sourceId).sortedWith(compareBy({ order.indexOf(it.optInt("category_id")) }, { it.optInt("id") }))))
    }

    private fun addCategory(sourceId: Int, name: String): JSONObject {
        val id = nextId()
        val order = (categoriesOf(sourceId).maxOfOrNull { it.optInt("sort_order") } ?: 0) + 1
        return JSONObject().put("id", id).put("source_id", sourceId).put("name", name).put("is_hidden", false).put("sort_order", order)
            .also { categories[id] = it }
    }

    private fun clearContent(sourceId: Int) {
        categories.values.removeIf { it.optInt("source_id") == sourceId }
        channels.values.removeIf { it.optInt("source_id") == sourceId }
    }

    private fun copyContent(fromId: Int, toId: Int) {
        categoriesOf(fromId).forEach { category ->
            val copy = addCategory(toId, category.getString("name")).put("is_hidden", category.optBoolean("is_hidden"))
            channels.values.filter { it.optInt("category_id") == category.getInt("id") }.toList().forEach { channel ->
                val channelId = nextId()
                channels[channelId] = JSONObject(channel.toString()).put("id", channelId).put("source_id", toId).put("category_id", copy.getInt("id"))
            }
        }
    }

    /** Reads #EXTINF entries (group-title, catchup-days, tvg-url and the name after the comma) and the URL line after each. */
    private fun parseM3u(sourceId: Int, text: String) {
        var info: String? = null
        text.lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> info = line
                line.startsWith("#") -> Unit
                else -> {
                    val header = info.orEmpty()
                    info = null
                    fun attribute(name: String) = Regex("$name=\"([^\"]*)\"").find(header)?.groupValues?.get(1).orEmpty()
                    val group = attribute("group-title").ifBlank { "Без категории" }
                    val category = categoriesOf(sourceId).firstOrNull { it.getString("name") == group } ?: addCategory(sourceId, group)
                    val id = nextId()
                    channels[id] = JSONObject().put("id", id).put("source_id", sourceId).put("category_id", category.getInt("id"))
                        .put("name", header.substringAfterLast(",", "").trim().ifBlank { "Канал $id" }).put("stream_url", line)
                        .put("epg_url", attribute("tvg-url")).put("archive_days", attribute("catchup-days").toIntOrNull() ?: 0).put("is_hidden", false)
                }
            }
        }
    }

    private fun import(body: JSONObject): MockResponse {
        val client = clients.values.firstOrNull { it.optString("client_code") == body.optString("client_code") }
            ?: return detail(404, "Клиент не найден")
        val urls = body.optJSONArray("urls")?.let { array -> (0 until array.length()).map { array.getString(it) } }.orEmpty()
        if (urls.isEmpty()) return detail(422, "Нужна хотя бы одна ссылка")
        val texts = urls.map { playlists[it] ?: return detail(422, "Не удалось загрузить плейлист: $it") }
        val source = if (body.has("source_id")) {
            sources[body.getInt("source_id")]?.takeUnless { it.optBoolean("is_template") } ?: return detail(404, "Источник не найден")
        } else {
            JSONObject().put("id", nextId()).put("is_template", false).also { sources[it.getInt("id")] = it }
        }
        val id = source.getInt("id")
        source.put("client_id", client.getInt("id")).put("client_code", client.getString("client_code")).put("name", body.optString("name"))
            .put("domain_name", body.optString("domain_name")).put("slug", body.optString("slug").ifBlank { "iptv-$id" })
            .put("route_mode", body.optString("route_mode").ifBlank { "direct:origin_redirect" }).put("status", body.optString("status"))
            .put("urls", JSONArray(urls)).put("vpn_mode", false)
        clearContent(id)
        texts.forEach { parseM3u(id, it) }
        return json(200, JSONObject().put("source", sourceView(source)).put("categories", categoriesOf(id).size).put("channels", channelsOf(id).size))
    }

    /** Writes the playlist of the visible categories and channels and publishes it under the source's domain and slug. */
    private fun render(source: JSONObject, body: JSONObject): MockResponse {
        val id = source.getInt("id")
        val sourceUrl = body.optString("source_url")
        val urls = source.optJSONArray("urls") ?: JSONArray().also { source.put("urls", it) }
        if (sourceUrl.isNotBlank() && (0 until urls.length()).none { urls.getString(it) == sourceUrl }) urls.put(sourceUrl)
        source.put("domain_name", body.optString("domain_name")).put("status", body.optString("status"))
        if (body.has("slug")) source.put("slug", body.getString("slug"))
        if (body.has("route_mode")) source.put("route_mode", body.getString("route_mode"))
        val playlist = StringBuilder("#EXTM3U\n")
        var count = 0
        categoriesOf(id).filter { !it.optBoolean("is_hidden") }.forEach { category ->
            channels.values.filter { it.optInt("category_id") == category.getInt("id") && !it.optBoolean("is_hidden") }.forEach {
                playlist.append("#EXTINF:-1 group-title=\"${category.getString("name")}\",${it.getString("name")}\n${it.getString("stream_url")}\n")
                count++
            }
        }
        source.put("playlist", playlist.toString()).put("rendered_at", Instant.now().toString())
            .put("public_url", "https://${source.getString("domain_name")}/iptv/${source.getString("slug")}.m3u")
        return json(200, JSONObject().put("source", sourceView(source)).put("channels", count))
    }

    private fun createCategory(body: JSONObject): MockResponse {
        val source = sources[body.optInt("source_id")] ?: return detail(404, "Источник не найден")
        val name = body.optString("name").trim()
        if (name.isEmpty()) return detail(422, "name is required")
        return json(201, addCategory(source.getInt("id"), name))
    }

    private fun orderCategories(source: JSONObject, body: JSONObject): MockResponse {
        val ids = body.optJSONArray("category_ids")?.let { array -> (0 until array.length()).map { array.getInt(it) } }.orEmpty()
        val own = categoriesOf(source.getInt("id"))
        if (ids.toSet() != own.map { it.getInt("id") }.toSet()) return detail(422, "Нужны все категории источника")
        ids.forEachIndexed { index, categoryId -> categories.getValue(categoryId).put("sort_order", index + 1) }
        return json(200, JSONObject().put("ok", true))
    }

    private fun patchChannel(channel: JSONObject, body: JSONObject): MockResponse {
        val name = body.optString("name").trim()
        val streamUrl = body.optString("stream_url").trim()
        if (name.isEmpty() || streamUrl.isEmpty()) return detail(422, "name and stream_url are required")
        if (body.has("category_id") && categories[body.getInt("category_id")]?.optInt("source_id") != channel.optInt("source_id")) {
            return detail(422, "Неверная категория")
        }
        channel.put("name", name).put("stream_url", streamUrl)
        listOf("epg_url", "archive_days", "is_hidden", "category_id").filter(body::has).forEach { channel.put(it, body.get(it)) }
        return json(200, channel)
    }

    private fun moveChannels(body: JSONObject): MockResponse {
        val sourceId = body.optInt("source_id")
        val target = categories[body.optInt("target_category_id")]?.takeIf { it.optInt("source_id") == sourceId }
            ?: return detail(422, "Неверная целевая категория")
        val ids = body.optJSONArray("channel_ids")?.let { array -> (0 until array.length()).map { array.getInt(it) } }.orEmpty()
        val moved = ids.mapNotNull { channels[it]?.takeIf { channel -> channel.optInt("source_id") == sourceId } }
        if (moved.size != ids.size) return detail(422, "Каналы не из этого источника")
        moved.forEach { it.put("category_id", target.getInt("id")) }
        return json(200, JSONObject().put("moved", moved.size))
    }

    /** Switches a source or a player to the VPN route (or back to its restore route). */
    private fun setVpnMode(target: JSONObject, body: JSONObject): JSONObject {
        val enabled = body.optBoolean("enabled")
        return target.put("vpn_mode", enabled).put("route_mode", body.optString(if (enabled) "route_mode" else "restore_mode"))
    }

    private fun iptvVpnMode(body: JSONObject): MockResponse {
        val own = sources.values.filter { !it.optBoolean("is_template") }
        val affected = when (body.optString("scope")) {
            "source" -> own.filter { it.optInt("id") == body.optInt("source_id") }
            "client" -> own.filter { it.optInt("client_id") == body.optInt("client_id") }
            "all" -> own
            else -> return detail(422, "Неизвестная область")
        }
        affected.forEach { setVpnMode(it, body) }
        return json(200, JSONObject().put("enabled", body.optBoolean("enabled")).put("affected", affected.size))
    }

    // ---- VPN ----

    val serverNodes = LinkedHashMap<Int, JSONObject>()
    val vpnProfiles = LinkedHashMap<Int, JSONObject>()

    /** A WireGuard server node as its operators set it up; the app lists the enabled ones. */
    @Synchronized
    fun addServerNode(name: String, country: String, enabled: Boolean = true): JSONObject {
        val id = nextId()
        return JSONObject().put("id", id).put("name", name).put("country", country).put("host", "vpn$id.example").put("port", 51820)
            .put("public_key", wireGuardKey()).put("is_enabled", enabled).also { serverNodes[id] = it }
    }

    /** The WireGuard config a profile downloads: its own key and address, and its node as the peer. */
    @Synchronized
    fun vpnConfig(profile: JSONObject): String {
        val node = serverNodes[profile.optInt("server_node_id")]
        return buildString {
            append("[Interface]\nPrivateKey = ${profile.getString("private_key")}\nAddress = 10.8.0.${profile.getInt("id") % 250 + 2}/32\nDNS = 1.1.1.1\n\n")
            append("[Peer]\nPublicKey = ${node?.getString("public_key") ?: wireGuardKey()}\nAllowedIPs = 0.0.0.0/0\n")
            if (node != null) append("Endpoint = ${node.getString("host")}:${node.getInt("port")}\n")
        }
    }

    private fun wireGuardKey(): String = Base64.getEncoder().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun vpnRoute(method: String, path: List<String>, body: JSONObject, q: String?, enabled: String?): MockResponse? {
        val id = path.getOrNull(2)?.toIntOrNull()
        val action = path.getOrNull(3)
        return when {
            method == "GET" && path == listOf("server-nodes") ->
                json(200, JSONArray(serverNodes.values.filter { enabled != "true" || it.optBoolean("is_enabled") }))
            method == "GET" && path == listOf("vpn", "profiles") -> {
                val query = q.orEmpty().trim().lowercase()
                json(200, JSONArray(vpnProfiles.values.filter { profile ->
                    query.isEmpty() || listOf("config_name", "client_code", "country", "notes").any { profile.optString(it).lowercase().contains(query) }
                }))
            }
            method == "POST" && path == listOf("vpn", "profiles") -> saveProfile(null, body)
            path.getOrNull(1) == "profiles" && id != null -> {
                val profile = vpnProfiles[id] ?: return detail(404, "VPN не найден")
                when {
                    method == "PATCH" && action == null -> saveProfile(profile, body)
                    method == "DELETE" && action == null -> {
                        vpnProfiles.remove(id)
                        json(200, JSONObject().put("ok", true))
                    }
                    method == "POST" && action == "pause" -> json(200, JSONObject().put("vpn_profile", profile.put("status", "paused")))
                    method == "POST" && action == "resume" -> json(200, JSONObject().put("vpn_profile", profile.put("status", "active")))
                    method == "POST" && action == "extend" -> {
                        val expires = runCatching { LocalDate.parse(profile.optString("expires_at").take(10)) }.getOrNull() ?: LocalDate.now()
                        profile.put("expires_at", expires.plusDays(body.optLong("days")).toString())
                        if (!profile.isNull("traffic_limit_gb")) profile.put("traffic_limit_gb", profile.getDouble("traffic_limit_gb") + body.optDouble("extra_gb", 0.0))
                        json(200, JSONObject().put("vpn_profile", profile))
                    }
                    method == "GET" && action == "download" -> {
                        val name = profile.optString("config_name").replace(Regex("[^A-Za-z0-9._-]+"), "-").trim('-').ifBlank { "vpn-$id" }
                        MockResponse().setResponseCode(200).setHeader("Content-Type", "text/plain; charset=utf-8")
                            .setHeader("Content-Disposition", "attachment; filename=\"$name.conf\"").setBody(vpnConfig(profile))
                    }
                    else -> null
                }
            }
            else -> null
        }
    }

    /** Creates a profile (with its own key) for the client of the body's client_code, or writes the body over [profile]. */
    private fun saveProfile(profile: JSONObject?, body: JSONObject): MockResponse {
        val client = clients.values.firstOrNull { it.optString("client_code") == body.optString("client_code") }
            ?: return detail(404, "Клиент не найден")
        if (!body.isNull("server_node_id") && body.optInt("server_node_id") !in serverNodes) return detail(422, "Сервер не найден")
        val saved = profile ?: JSONObject().put("id", nextId()).put("private_key", wireGuardKey()).put("created_at", Instant.now().toString())
        listOf("config_name", "server_node_id", "country", "mode", "security_mode", "status", "traffic_limit_gb", "traffic_used_gb",
            "quota_mode", "speed_limit_mbps", "expires_at", "notes").forEach { saved.put(it, body.opt(it) ?: JSONObject.NULL) }
        saved.put("client_id", client.getInt("id")).put("client_code", client.getString("client_code"))
            .put("config_name", body.optString("config_name").ifBlank { "vpn-${saved.getInt("id")}" })
            .put("status", body.optString("status").ifBlank { "active" })
        vpnProfiles[saved.getInt("id")] = saved
        return json(if (profile == null) 201 else 200, JSONObject().put("vpn_profile", saved))
    }
}
