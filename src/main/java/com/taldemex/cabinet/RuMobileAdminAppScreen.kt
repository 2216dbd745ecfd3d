package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** The red of the danger labels. */
internal val AdminRed = Color(0xFFC62828)
private val AdminBg = Color(0xFFF3F6F8)
private val AdminMuted = Color(0xFF5F6B76)

/** An amount in won with thousands separators, as the admin's phone rows show prices. */
internal fun adminWon(value: Int): String = String.format(Locale.US, "%,d원", value)

/** The labels of the admin's buttons. */
private val AdminLabels = RuMobileAdminLabels

/**
 * The RU Mobile admin: login by code, then the config that the phone store loads, edited on the tabs and saved.
 * A token already stored (the admin hub seeds it) skips the login.
 */
@Composable
fun RuMobileAdminApp() {
    val context = LocalContext.current
    val api = remember { RuMobileAdminApi(context) }
    val scope = rememberCoroutineScope()
    val busyState = remember { mutableStateOf(false) }
    val messageState = remember { mutableStateOf("") }
    val configState = remember { mutableStateOf<JSONObject?>(null) }
    val profileState = remember { mutableStateOf<JSONObject?>(null) }
    val tokenState = remember { mutableStateOf(api.token) }
    var tab by remember { mutableStateOf(RuAdminTab.Main) }

    fun reload() {
        scope.launch {
            busyState.value = true
            messageState.value = "Загрузка..."
            try {
                configState.value = api.loadConfig()
                messageState.value = "Данные загружены."
            } catch (t: Throwable) {
                messageState.value = t.message ?: "Ошибка загрузки"
            } finally {
                busyState.value = false
            }
        }
    }

    LaunchedEffect(tokenState.value) {
        if (!tokenState.value.isNullOrBlank() && configState.value == null) reload()
    }

    if (tokenState.value.isNullOrBlank()) {
        var code by remember { mutableStateOf("") }
        Column(
            Modifier.fillMaxSize().background(AdminBg).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        ) {
            Text("RU Mobile", fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text("Вход по коду из панели администратора", color = AdminMuted, fontSize = 13.sp)
            OutlinedTextField(code, { code = it }, label = { Text("Код входа") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Button(
                onClick = {
                    scope.launch(
                        block = RuMobileAdminCodeLogin(
                            busyState, messageState, api, code, configState, profileState, tokenState
                        )
                    )
                },
                enabled = !busyState.value && code.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Войти") }
            if (messageState.value.isNotBlank()) Text(messageState.value, fontSize = 13.sp)
        }
        return
    }

    val config = configState.value
    fun edit(change: (JSONObject) -> Unit) {
        val next = JSONObject(configState.value.toString())
        change(next)
        configState.value = next
    }
    Column(Modifier.fillMaxSize().background(AdminBg)) {
        Row(Modifier.fillMaxWidth().background(Color.White).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("RU Mobile", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                profileState.value?.optString("login")?.takeIf { it.isNotBlank() }?.let { Text(it, fontSize = 12.sp, color = AdminMuted) }
            }
            TextButton(
                onClick = {
                    api.token = null
                    configState.value = null
                    profileState.value = null
                    messageState.value = ""
                    tokenState.value = null
                },
                content = AdminLabels.exitLabel.asContent(),
            )
        }
        Row(Modifier.fillMaxWidth().padding(12.dp, 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { reload() }, enabled = !busyState.value, content = AdminLabels.refreshLabel.asContent())
            Button(
                onClick = { config?.let { scope.launch(block = RuMobileAdminConfigSave(busyState, messageState, api, it, configState)) } },
                enabled = !busyState.value && config != null,
                content = AdminLabels.saveLabel.asContent(),
            )
        }
        if (messageState.value.isNotBlank()) Text(messageState.value, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 12.dp))
        ScrollableTabRow(selectedTabIndex = tab.ordinal, edgePadding = 8.dp) {
            RuAdminTab.entries.forEach { item -> Tab(selected = tab == item, onClick = { tab = item }, text = { Text(item.title) }) }
        }
        if (config == null) return@Column
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            when (tab) {
                RuAdminTab.Main -> RuAdminMainTab(config, ::edit)
                RuAdminTab.Tariffs -> RuAdminTariffsTab(config, ::edit)
                RuAdminTab.Phones -> RuAdminPhonesTab(config, ::edit)
                RuAdminTab.Gifts -> RuAdminGiftsTab(config, ::edit)
                RuAdminTab.Json -> RuAdminJsonTab(config, messageState) { configState.value = it }
            }
        }
    }
}

/** The objects of [array] with their positions in it, so an edit reaches the same element. */
private fun indexedObjects(array: JSONArray?): List<IndexedJsonObject> =
    (0 until (array?.length() ?: 0)).mapNotNull { index -> array?.optJSONObject(index)?.let { IndexedJsonObject(index, it) } }

/** The array at [key], created empty when the config has none. */
private fun JSONObject.arrayAt(key: String): JSONArray = optJSONArray(key) ?: JSONArray().also { put(key, it) }

private fun newId(prefix: String) = "$prefix-${System.currentTimeMillis().toString(36)}"

@Composable
private fun AdminField(label: String, value: String, modifier: Modifier = Modifier.fillMaxWidth(), onValue: (String) -> Unit) {
    OutlinedTextField(value, onValue, label = { Text(label) }, singleLine = true, modifier = modifier)
}

@Composable
private fun AdminNumberField(label: String, value: Int, modifier: Modifier = Modifier.fillMaxWidth(), onValue: (Int) -> Unit) {
    AdminField(label, value.toString(), modifier) { text -> onValue(text.filter(Char::isDigit).take(9).toIntOrNull() ?: 0) }
}

@Composable
private fun AdminSwitch(label: String, checked: Boolean, onChecked: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked, onChecked)
    }
}

@Composable
private fun AdminCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

@Composable
private fun RuAdminMainTab(config: JSONObject, edit: ((JSONObject) -> Unit) -> Unit) {
    AdminField("Заголовок", config.optString("title")) { value -> edit { it.put("title", value) } }
    AdminField("Текст витрины", config.optString("hero_text")) { value -> edit { it.put("hero_text", value) } }
    AdminNumberField("Срок по умолчанию, мес.", config.optInt("default_term")) { value -> edit { it.put("default_term", value) } }
    AdminNumberField("Доп. скидка RU Mobile", config.optInt("additional_discount")) { value -> edit { it.put("additional_discount", value) } }
}

@Composable
private fun RuAdminTariffsTab(config: JSONObject, edit: ((JSONObject) -> Unit) -> Unit) {
    fun tariff(index: Int, change: (JSONObject) -> Unit) = edit { change(it.getJSONArray("tariffs").getJSONObject(index)) }
    indexedObjects(config.optJSONArray("tariffs")).filterNot { it.value.optBoolean("hidden") }.forEach { (index, plan) ->
        AdminCard {
            Text(plan.optString("id"), fontSize = 12.sp, color = AdminMuted)
            AdminField("Название", plan.optString("title")) { value -> tariff(index) { it.put("title", value) } }
            AdminNumberField("Цена в месяц", plan.optInt("price")) { value -> tariff(index) { it.put("price", value) } }
            AdminField("Интернет", plan.optString("data")) { value -> tariff(index) { it.put("data", value) } }
            AdminField("Примечание", plan.optString("note")) { value -> tariff(index) { it.put("note", value) } }
            TextButton(onClick = { tariff(index) { it.put("hidden", true) } }, content = AdminLabels.hideTariffLabel.asContent())
        }
    }
    Button(
        onClick = { edit { it.arrayAt("tariffs").put(JSONObject().put("id", newId("plan")).put("title", "").put("price", 0).put("data", "").put("note", "")) } },
        content = AdminLabels.addTariffLabel.asContent(),
    )
}

@Composable
private fun RuAdminPhonesTab(config: JSONObject, edit: ((JSONObject) -> Unit) -> Unit) {
    var query by remember { mutableStateOf("") }
    var selectedId by remember { mutableStateOf("") }
    // The store's built-in phones take overrides only; custom phones (with their place in the array) can be deleted too.
    val phones = BuiltInPhones.map { device ->
        null to AdminPhoneRef(
            device.id, device.code, device.maker, device.displayName, device.family, device.model, device.memory,
            device.factoryPrice, device.support, device.principal, device.imageUrl,
        )
    } + indexedObjects(config.optJSONArray("custom_phones")).map { (index, phone) ->
        index to AdminPhoneRef(
            id = phone.optString("id"),
            code = phone.optString("code"),
            maker = phone.optString("maker"),
            displayName = phone.optString("display_name"),
            family = phone.optString("family"),
            model = phone.optString("model"),
            memory = phone.optString("memory"),
            factoryPrice = phone.optInt("factory_price"),
            support = phone.optInt("support"),
            principal = phone.optInt("principal"),
            imageUrl = phone.optString("image_url"),
        )
    }
    AdminField("Поиск телефона", query) { query = it }
    phones.filter { (_, phone) -> phone.searchable().contains(query.trim().lowercase()) }.forEach { (index, phone) ->
        val override = config.optJSONObject("phones")?.optJSONObject(phone.id)
        AdminCard {
            Column(Modifier.fillMaxWidth().clickable { selectedId = if (selectedId == phone.id) "" else phone.id }) {
                Text(phone.title() + if (override != null) " · изменён" else "", fontWeight = FontWeight.Bold)
                Text(phone.subtitle(), fontSize = 12.sp, color = AdminMuted)
            }
            if (selectedId == phone.id) {
                val current = override ?: JSONObject()
                fun change(block: (JSONObject) -> Unit) = edit { root ->
                    val phonesMap = root.optJSONObject("phones") ?: JSONObject().also { root.put("phones", it) }
                    block(phonesMap.optJSONObject(phone.id) ?: JSONObject().also { phonesMap.put(phone.id, it) })
                }
                AdminField("Название на витрине", current.optString("public_name")) { value -> change { it.put("public_name", value) } }
                AdminNumberField("Цена", current.optInt("factory_price", phone.factoryPrice)) { value -> change { it.put("factory_price", value) } }
                AdminNumberField("Поддержка", current.optInt("support", phone.support)) { value -> change { it.put("support", value) } }
                AdminNumberField("Доп. скидка", current.optInt("additional_discount")) { value -> change { it.put("additional_discount", value) } }
                AdminField("Картинка (URL)", current.optString("image_url")) { value -> change { it.put("image_url", value) } }
                AdminField("Подарок", current.optString("gift_text")) { value -> change { it.put("gift_text", value) } }
                AdminSwitch("Акция", current.optBoolean("promo")) { value -> change { it.put("promo", value) } }
                AdminSwitch("Показывать", current.optBoolean("enabled", true)) { value -> change { it.put("enabled", value) } }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(
                        onClick = { edit { it.optJSONObject("phones")?.remove(phone.id) } },
                        content = AdminLabels.resetPhoneLabel.asContent(),
                    )
                    if (index != null) TextButton(
                        onClick = {
                            selectedId = ""
                            edit {
                                it.getJSONArray("custom_phones").remove(index)
                                it.optJSONObject("phones")?.remove(phone.id)
                            }
                        },
                        content = AdminLabels.deletePhoneLabel.asContent(),
                    )
                }
            }
        }
    }
    RuAdminNewPhone(edit)
}

@Composable
private fun RuAdminNewPhone(edit: ((JSONObject) -> Unit) -> Unit) {
    var maker by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var memory by remember { mutableStateOf("") }
    var price by remember { mutableStateOf(0) }
    AdminCard {
        Text("Новый телефон", fontWeight = FontWeight.Bold)
        AdminField("Производитель", maker) { maker = it }
        AdminField("Модель", name) { name = it }
        AdminField("Память", memory) { memory = it }
        AdminNumberField("Цена", price) { price = it }
        Button(
            onClick = {
                val phone = JSONObject()
                    .put("id", newId("phone"))
                    .put("maker", maker.trim())
                    .put("name", name.trim())
                    .put("display_name", name.trim())
                    .put("model", name.trim())
                    .put("memory", memory.trim())
                    .put("factory_price", price)
                edit { it.arrayAt("custom_phones").put(phone) }
                maker = ""
                name = ""
                memory = ""
                price = 0
            },
            enabled = name.isNotBlank(),
            content = AdminLabels.addPhoneLabel.asContent(),
        )
    }
}

@Composable
private fun RuAdminGiftsTab(config: JSONObject, edit: ((JSONObject) -> Unit) -> Unit) {
    fun item(key: String, index: Int, change: (JSONObject) -> Unit) = edit { change(it.getJSONArray(key).getJSONObject(index)) }
    indexedObjects(config.optJSONArray("gifts")).forEach { (index, gift) ->
        AdminCard {
            AdminField("Подарок", gift.optString("title")) { value -> item("gifts", index) { it.put("title", value) } }
            AdminField("Примечание", gift.optString("note")) { value -> item("gifts", index) { it.put("note", value) } }
            TextButton(onClick = { edit { it.getJSONArray("gifts").remove(index) } }, content = AdminLabels.deleteGiftLabel.asContent())
        }
    }
    Button(
        onClick = { edit { it.arrayAt("gifts").put(JSONObject().put("id", newId("gift")).put("title", "").put("note", "")) } },
        content = AdminLabels.addGiftLabel.asContent(),
    )
    Text("Уведомления", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
    indexedObjects(config.optJSONArray("notifications")).forEach { (index, notification) ->
        AdminCard {
            Text(notification.optString("date"), fontSize = 12.sp, color = AdminMuted)
            AdminField("Заголовок", notification.optString("title")) { value -> item("notifications", index) { it.put("title", value) } }
            AdminField("Текст", notification.optString("body")) { value -> item("notifications", index) { it.put("body", value) } }
            AdminSwitch("Показывать", notification.optBoolean("enabled", true)) { value -> item("notifications", index) { it.put("enabled", value) } }
        }
    }
    Button(
        onClick = {
            edit {
                it.arrayAt("notifications").put(
                    JSONObject().put("id", newId("notice")).put("title", "").put("body", "").put("date", today()).put("enabled", true)
                )
            }
        },
        content = AdminLabels.addNotificationLabel.asContent(),
    )
}

/** The whole config as JSON text; a text that is not a JSON object is refused and the last valid config kept. */
@Composable
private fun RuAdminJsonTab(config: JSONObject, messageState: MutableState<String>, onConfig: (JSONObject) -> Unit) {
    var text by remember { mutableStateOf(config.toString(2)) }
    OutlinedTextField(
        value = text,
        onValueChange = { value ->
            text = value
            runCatching { JSONObject(value) }
                .onSuccess { parsed ->
                    onConfig(parsed)
                    messageState.value = ""
                }
                .onFailure { messageState.value = "JSON с ошибкой: изменения не применены." }
        },
        textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp),
        minLines = 12,
        modifier = Modifier.fillMaxWidth(),
    )
}
