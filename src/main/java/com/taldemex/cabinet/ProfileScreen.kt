/*
 * Builds the cabinet's profile tab, plus the helpers it calls to save TV player settings and to
 * fetch the account-deletion captcha. ProfileScreen reads the client and player objects from the
 * me payload, seeds editable states from them and switches between four sections with a chip row.
 * Each button launches an action object in the screen's coroutine scope, handing it the token, the
 * state holders and the onMessage and reload callbacks. savePlayerSettings numbers its saves in a
 * shared counter so that only the newest one reports, reloads and clears the saving flag.
 * profileScreenLoadDeleteCaptcha fills the captcha states and toggles a loading flag around its
 * request.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The first entry is the section shown on open, and the when in ProfileScreen matches these exact
 * strings. "Пароль" has no branch of its own and is served by else, as any other value would be.
 */
private val profileSections = listOf("Данные", "Ссылки", "ТВ", "Пароль")

/**
 * The profile tab, in sections picked by chips: the profile with its style pickers (VIP-only styles are
 * saved only with VIP) and the account deletion; social and QR short links; the TV (login by code or by
 * scanned QR, and the categories the player shows, in order); the password. Values come from the me payload.
 */
@Composable
internal fun ProfileScreen(token: String, payload: JSONObject?, onMessage: (String) -> Unit, reload: () -> Unit, onLogout: () -> Unit) {
    // The scope is tied to the composition, so coroutines launched from buttons are cancelled when
    // ProfileScreen leaves it.
    val scope = rememberCoroutineScope()
    // A null payload gives an empty object, so every field below reads as empty and is_vip as
    // false.
    val client = payload?.let { obj(it, "client") } ?: JSONObject()
    // isNull is true both for a missing key and for a JSON null. Both therefore yield an empty
    // string rather than optString's text for a null value.
    fun field(key: String) = if (client.isNull(key)) "" else client.optString(key)
    val canUseVipStyle = client.optBoolean("is_vip")
    // This is remembered without a key, so the open section survives a reload that brings a new
    // payload.
    val meTab = remember { mutableStateOf(profileSections.first()) }
    // clip comes before background so the card colour takes the rounded corners, and the padding
    // is applied inside it.
    val card = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Card).padding(16.dp)
    val tabChip = ProfileSectionsItem(profileSections, meTab)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Section names are the keys, so they must stay unique in profileSections.
            items(
                profileSections.size,
                key = ProfileSectionsKey({ it as String }, profileSections),
                contentType = ProfileSectionsContentType(
                    ProfileSectionsDefaultContentType,
                    profileSections,
                ),
            ) { index -> tabChip(this, index, currentComposer, 0) }
        }
        when (meTab.value) {
            "Данные" -> {
                // Every edit state is keyed on payload. A new payload object, such as one after
                // reload, reseeds all fields from the server and drops unsaved edits.
                val editDisplayName = remember(payload) { mutableStateOf(field("display_name")) }
                val editFullName = remember(payload) { mutableStateOf(field("full_name")) }
                val editPhone = remember(payload) { mutableStateOf(field("phone")) }
                val editEmail = remember(payload) { mutableStateOf(field("email")) }
                val editDisplayColor = remember(payload) { mutableStateOf(field("display_name_color")) }
                val editDisplayFont = remember(payload) { mutableStateOf(field("display_name_font")) }
                val editCompanyName = remember(payload) { mutableStateOf(field("company_name")) }
                val editCompanyColor = remember(payload) { mutableStateOf(field("company_name_color")) }
                val editCompanyFont = remember(payload) { mutableStateOf(field("company_name_font")) }
                // A blank or missing type defaults to "company", so that chip starts selected. Any
                // other stored value selects neither chip below.
                val editCompanyProfileType = remember(payload) { mutableStateOf(field("company_profile_type").ifBlank { "company" }) }
                val editRepresentedCompany = remember(payload) { mutableStateOf(field("represented_company_name")) }
                val editCompanyPosition = remember(payload) { mutableStateOf(field("company_position")) }
                val editFrameColor = remember(payload) { mutableStateOf(field("profile_frame_color")) }
                val editFrameStyle = remember(payload) { mutableStateOf(field("profile_frame_style")) }
                val editShowcaseColor = remember(payload) { mutableStateOf(field("showcase_color")) }
                val editShowcaseEffect = remember(payload) { mutableStateOf(field("showcase_effect")) }
                val editShowcaseStyleJson = remember(payload) { mutableStateOf(field("showcase_style_json")) }
                Column(card, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Данные профиля", color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.Black)
                    OutlinedTextField(editDisplayName.value, { editDisplayName.value = it }, Modifier.fillMaxWidth(), label = { Text("Имя в кабинете") }, singleLine = true)
                    OutlinedTextField(editFullName.value, { editFullName.value = it }, Modifier.fillMaxWidth(), label = { Text("ФИО") }, singleLine = true)
                    OutlinedTextField(editPhone.value, { editPhone.value = it }, Modifier.fillMaxWidth(), label = { Text("Телефон") }, singleLine = true)
                    OutlinedTextField(editEmail.value, { editEmail.value = it }, Modifier.fillMaxWidth(), label = { Text("E-mail") }, singleLine = true)
                    Text("Цвет имени", color = TextMuted, fontSize = 12.sp)
                    ColorPickerRow(editDisplayColor.value) { editDisplayColor.value = it }
                    Text("Рамка профиля", color = TextMuted, fontSize = 12.sp)
                    ColorPickerRow(editFrameColor.value) { editFrameColor.value = it }
                    FrameStylePickerRow(editFrameStyle.value) { editFrameStyle.value = it }
                    Text("VIP-стиль", color = Gold, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // The VIP fields stay editable without VIP. canUseVipStyle is also passed to
                    // ProfileSave along with the edit states.
                    if (!canUseVipStyle) Text("Без VIP эти поля не сохраняются.", color = TextSoft, fontSize = 12.sp)
                    Text("Шрифт имени", color = TextMuted, fontSize = 12.sp)
                    FontPickerRow(editDisplayFont.value) { editDisplayFont.value = it }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both company fields stay visible whichever type is chosen; the chips
                        // only set editCompanyProfileType.
                        Chip("Компания", editCompanyProfileType.value == "company") { editCompanyProfileType.value = "company" }
                        Chip("Представитель", editCompanyProfileType.value == "representative") { editCompanyProfileType.value = "representative" }
                    }
                    OutlinedTextField(editCompanyName.value, { editCompanyName.value = it }, Modifier.fillMaxWidth(), label = { Text("Компания") }, singleLine = true)
                    ColorPickerRow(editCompanyColor.value) { editCompanyColor.value = it }
                    FontPickerRow(editCompanyFont.value) { editCompanyFont.value = it }
                    OutlinedTextField(editRepresentedCompany.value, { editRepresentedCompany.value = it }, Modifier.fillMaxWidth(), label = { Text("Представляемая компания") }, singleLine = true)
                    OutlinedTextField(editCompanyPosition.value, { editCompanyPosition.value = it }, Modifier.fillMaxWidth(), label = { Text("Должность") }, singleLine = true)
                    Text("Витрина", color = TextMuted, fontSize = 12.sp)
                    ColorPickerRow(editShowcaseColor.value) { editShowcaseColor.value = it }
                    EffectPicker(editShowcaseEffect.value) { editShowcaseEffect.value = it }
                    // A blank or malformed showcase_style_json makes the JSONObject constructor
                    // throw, and runCatching turns that into an empty selection. A pick writes a
                    // fresh object holding only container_effect, e.g.
                    // {"container_effect":"glass"}, so other keys of the stored style are not
                    // carried over.
                    ContainerEffectPicker(runCatching { JSONObject(editShowcaseStyleJson.value).optString("container_effect") }.getOrDefault("")) {
                        editShowcaseStyleJson.value = JSONObject().put("container_effect", it).toString()
                    }
                    // ProfileSave runs as the coroutine body. It receives the state holders
                    // themselves, not their current text, together with the token and callbacks.
                    Button(
                        onClick = {
                            scope.launch(
                                block = ProfileSave(
                                    onMessage, reload, token, canUseVipStyle, editDisplayName, editFullName, editPhone, editEmail, editDisplayColor,
                                    editDisplayFont, editCompanyName, editCompanyColor, editCompanyFont, editCompanyProfileType, editRepresentedCompany,
                                    editCompanyPosition, editFrameColor, editFrameStyle, editShowcaseColor, editShowcaseEffect, editShowcaseStyleJson,
                                ),
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Сохранить профиль") }
                }
                // The deletion states are remembered without a key. They survive reloads but reset
                // when the user leaves this section, because the branch then leaves the
                // composition.
                val deletePassword = remember { mutableStateOf("") }
                val deleteConfirm = remember { mutableStateOf("") }
                val deleteCaptchaLoading = remember { mutableStateOf(false) }
                val deleteCaptchaToken = remember { mutableStateOf("") }
                val deleteCaptchaQuestion = remember { mutableStateOf("") }
                val deleteCaptchaAnswer = remember { mutableStateOf("") }
                // This runs when the section is shown and again if token changes. The load is
                // launched in the effect's own scope, so leaving the section cancels it.
                LaunchedEffect(token) {
                    profileScreenLoadDeleteCaptcha(this, deleteCaptchaLoading, token, onMessage, deleteCaptchaToken, deleteCaptchaQuestion, deleteCaptchaAnswer)
                }
                Column(card, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Удаление профиля", color = Red, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("Профиль и его данные удаляются без возврата.", color = TextSoft, fontSize = 12.sp)
                    OutlinedTextField(deletePassword.value, { deletePassword.value = it }, Modifier.fillMaxWidth(), label = { Text("Пароль") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                    OutlinedTextField(deleteConfirm.value, { deleteConfirm.value = it }, Modifier.fillMaxWidth(), label = { Text("Напишите УДАЛИТЬ") }, singleLine = true)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // While a fetch runs, a loading text stands in for the question.
                        Text(if (deleteCaptchaLoading.value) "Загрузка капчи" else deleteCaptchaQuestion.value, Modifier.weight(1f), color = TextMain, fontSize = 16.sp)
                        // A manual refresh uses the screen scope. The button is off while
                        // deleteCaptchaLoading is set.
                        TextButton(
                            onClick = { profileScreenLoadDeleteCaptcha(scope, deleteCaptchaLoading, token, onMessage, deleteCaptchaToken, deleteCaptchaQuestion, deleteCaptchaAnswer) },
                            enabled = !deleteCaptchaLoading.value,
                        ) { Text("Обновить") }
                    }
                    OutlinedTextField(deleteCaptchaAnswer.value, { deleteCaptchaAnswer.value = it }, Modifier.fillMaxWidth(), label = { Text("Ответ") }, singleLine = true)
                    // Only two things are required here: no captcha fetch is running and a
                    // password is typed. The confirmation word and the captcha answer are not
                    // checked here. They are passed on with the scope and the captcha states that
                    // profileScreenLoadDeleteCaptcha fills.
                    Button(
                        onClick = {
                            scope.launch(
                                block = ProfileDeleteAction(
                                    token, onMessage, onLogout, deletePassword, deleteConfirm, deleteCaptchaToken, deleteCaptchaAnswer,
                                    scope, deleteCaptchaLoading, deleteCaptchaQuestion,
                                ),
                            )
                        },
                        enabled = !deleteCaptchaLoading.value && deletePassword.value.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = Red),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Удалить профиль") }
                }
            }
            "Ссылки" -> SocialLinksCard(token, payload, onMessage, reload)
            "ТВ" -> {
                // One state holds the typed code and is also handed to the QR login action.
                val qrCode = remember { mutableStateOf("") }
                val scanning = remember { mutableStateOf(false) }
                Column(card, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Вход на ТВ", color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.Black)
                    Text("Введите код с экрана ТВ или отсканируйте его QR.", color = TextSoft, fontSize = 12.sp)
                    OutlinedTextField(qrCode.value, { qrCode.value = it }, Modifier.fillMaxWidth(), label = { Text("Код с экрана ТВ") }, singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The button is enabled only for a non-blank code. The action receives the
                        // state holder along with the token and callbacks.
                        Button(
                            onClick = { scope.launch(block = ProfileTvCodeLoginAction(onMessage, reload, token, qrCode)) },
                            enabled = qrCode.value.isNotBlank(),
                        ) { Text("Подключить") }
                        OutlinedButton(onClick = { scanning.value = true }) { Text("Сканировать QR") }
                    }
                    // The scanner panel is shown only while scanning is set. A scanned code hides
                    // it first and then starts the QR login with that code and the shared code
                    // state.
                    if (scanning.value) {
                        QrScannerPanel(
                            onCode = { scannedCode ->
                                scanning.value = false
                                scope.launch(block = ProfileTvQrLoginAction(onMessage, reload, token, scannedCode, qrCode))
                            },
                            onClose = { scanning.value = false },
                        )
                    }
                }
                val player = payload?.let { obj(it, "player") } ?: JSONObject()
                val playerSettings = obj(player, "settings")
                // Categories are identified by their titles. Two categories with the same title
                // therefore count as one key, and a blank title is a key of its own.
                val categoryTitles = objects(arr(player, "categories")).map { it.optString("title") }
                // Maps each title to the text shown for it, with "Категория" for a blank title.
                // For example, ["Кино", ""] gives {"Кино"→"Кино", ""→"Категория"}.
                val categoryTitleByKey = categoryTitles.associateWith { it.ifBlank { "Категория" } }
                // Reads the array stored under key as a list of strings, one per element.
                fun keys(key: String) = arr(playerSettings, key).let { list -> List(list.length()) { list.optString(it) } }
                val hiddenCategories = remember(payload) { mutableStateOf(keys("hidden_categories").toSet()) }
                // The saved order comes first, categories not in it are appended, and duplicates
                // are removed. For example, saved ["B","A"] and titles ["A","B","C"] give
                // ["B","A","C"]. Saved keys with no current title stay in the list.
                val categoryOrder = remember(payload) { mutableStateOf((keys("category_order") + categoryTitles).distinct()) }
                // The category bar counts as shown when the setting is absent.
                val showCategoryBar = remember(payload) { mutableStateOf(playerSettings.optBoolean("show_category_bar", true)) }
                // Holds the category whose position is being picked; null hides the position
                // chips.
                val positionPickerKey = remember { mutableStateOf<String?>(null) }
                // The save counter and saving flag have no payload key. Numbering therefore keeps
                // rising across the reload that each save triggers, and the newest save still
                // matches after it.
                val playerSettingsSaveSeq = remember { mutableIntStateOf(0) }
                val playerSettingsSaving = remember { mutableStateOf(false) }
                // save reads the states when called, so callers must update them before calling
                // it.
                fun save() = savePlayerSettings(
                    categoryTitles, playerSettings, scope, hiddenCategories, showCategoryBar, categoryOrder, playerSettingsSaveSeq,
                    token, onMessage, reload, playerSettingsSaving,
                )
                Column(card, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Категории ТВ", color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.Black)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Панель категорий в плеере", Modifier.weight(1f), color = TextMain, fontSize = 13.sp)
                        // The state is set before save() so the request carries the new value.
                        Switch(checked = showCategoryBar.value, onCheckedChange = { showCategoryBar.value = it; save() })
                    }
                    // One snapshot of the order serves both the list and the position picker in
                    // this composition.
                    val order = categoryOrder.value
                    if (order.isEmpty()) Text("Категорий пока нет.", color = TextSoft, fontSize = 12.sp)
                    val categoryRow = ProfileTvCategoriesItem(
                        order, categoryTitleByKey, categoryOrder, hiddenCategories, positionPickerKey, showCategoryBar, categoryTitles,
                        playerSettingsSaveSeq, playerSettings, scope, playerSettingsSaving, token, onMessage, reload,
                    )
                    // The max height gives the lazy list a bounded height. A LazyColumn inside a
                    // vertically scrolling Column with no bound fails at measure time.
                    LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(
                            order.size,
                            key = ProfileTvCategoriesKey({ it }, order),
                            contentType = ProfileTvCategoriesContentType(
                                ProfileTvCategoriesDefaultContentType,
                                order,
                            ),
                        ) { index -> categoryRow(this, index) }
                    }
                    // The chips number positions from 1, and the chip at the key's current index
                    // is marked.
                    positionPickerKey.value?.let { key ->
                        Text("Позиция «${categoryTitleByKey[key] ?: key}»", color = TextMuted, fontSize = 12.sp)
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            items(order.size) { index ->
                                Chip("${index + 1}", order.indexOf(key) == index) {
                                    // Removing first and then inserting keeps the index in range.
                                    // With [A,B,C], picking position 3 for A gives [B,C], then
                                    // [B,C,A].
                                    categoryOrder.value = order.toMutableList().apply { remove(key); add(index, key) }
                                    // The picker closes once a position is chosen, and save() then
                                    // reads the updated order.
                                    positionPickerKey.value = null
                                    save()
                                }
                            }
                        }
                    }
                    // This stays shown until the newest save finishes; older saves never clear it.
                    if (playerSettingsSaving.value) Text("Сохранение…", color = TextSoft, fontSize = 12.sp)
                }
            }
            else -> {
                // Both password fields reset when the user leaves this section.
                val oldPass = remember { mutableStateOf("") }
                val newPass = remember { mutableStateOf("") }
                Column(card, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Смена пароля", color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.Black)
                    OutlinedTextField(oldPass.value, { oldPass.value = it }, Modifier.fillMaxWidth(), label = { Text("Текущий пароль") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                    OutlinedTextField(newPass.value, { newPass.value = it }, Modifier.fillMaxWidth(), label = { Text("Новый пароль") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                    // Only non-blank input is required here. ProfilePasswordChangeAction gets the
                    // states with the token and callbacks.
                    Button(
                        onClick = { scope.launch(block = ProfilePasswordChangeAction(onMessage, reload, token, oldPass, newPass)) },
                        enabled = oldPass.value.isNotBlank() && newPass.value.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Сменить пароль") }
                }
            }
        }
    }
}

/** A compact outlined button for actions inside list rows. */
@Composable
internal fun SmallButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // The reduced content padding keeps the button short enough for list rows.
    OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp)) {
        Text(text, color = Gold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Saves the TV categories into the player settings (the other settings kept): the hidden set ([hidden],
 * the state's unless given), the order (categories not in it yet follow at the end) and the category bar.
 * Each save takes a number; only the latest one reports, reloads and ends the saving mark.
 */
internal fun savePlayerSettings(
    categoryTitles: List<String>,
    playerSettings: JSONObject,
    scope: CoroutineScope,
    hiddenCategories: MutableState<Set<String>>,
    showCategoryBar: MutableState<Boolean>,
    categoryOrder: MutableState<List<String>>,
    playerSettingsSaveSeq: MutableIntState,
    token: String,
    onMessage: (String) -> Unit,
    reload: () -> Unit,
    playerSettingsSaving: MutableState<Boolean>,
    hidden: Set<String> = hiddenCategories.value,
) {
    // Parsing the settings' own text makes a new object, so the puts leave the payload's settings
    // untouched while all other keys are carried over. The order is merged with the titles again
    // so that categories added since still get a place.
    val settings = JSONObject(playerSettings.toString())
        .put("hidden_categories", JSONArray(hidden.toList()))
        .put("category_order", JSONArray((categoryOrder.value + categoryTitles).distinct()))
        .put("show_category_bar", showCategoryBar.value)
    // Each save takes the next number. Suppose saves 1 and 2 start in quick succession: both
    // requests run, but if 1 ends after 2 began, its checks fail. Save 1 then stays silent and
    // leaves the flag to save 2.
    val seq = playerSettingsSaveSeq.intValue + 1
    playerSettingsSaveSeq.intValue = seq
    // The flag is set before the launch so the mark shows at once.
    playerSettingsSaving.value = true
    scope.launch {
        try {
            Spi4kaApi.playerSettings(token, settings)
            // Only the newest save reloads. A reload after an older one would reseed the states
            // while a newer save is still in flight.
            if (seq == playerSettingsSaveSeq.intValue) {
                onMessage("Настройки ТВ сохранены")
                reload()
            }
        } catch (e: Exception) {
            // When the exception has no message, a fixed text is reported instead.
            if (seq == playerSettingsSaveSeq.intValue) onMessage(e.message ?: "Настройки ТВ не сохранены")
        } finally {
            // Only the newest save clears the flag, whether it succeeded or failed.
            if (seq == playerSettingsSaveSeq.intValue) playerSettingsSaving.value = false
        }
    }
}

/** Fetches a new account-deletion captcha into the given states; the answer field is cleared. */
internal fun profileScreenLoadDeleteCaptcha(
    scope: CoroutineScope,
    deleteCaptchaLoading: MutableState<Boolean>,
    token: String,
    onMessage: (String) -> Unit,
    deleteCaptchaToken: MutableState<String>,
    deleteCaptchaQuestion: MutableState<String>,
    deleteCaptchaAnswer: MutableState<String>,
) {
    // The loading flag is set inside the coroutine, so it turns on only once the coroutine starts.
    scope.launch {
        deleteCaptchaLoading.value = true
        try {
            val captcha = Spi4kaApi.profileDeleteCaptcha(token)
            // Missing keys in the reply give empty strings.
            deleteCaptchaToken.value = captcha.optString("captcha_token")
            deleteCaptchaQuestion.value = captcha.optString("question")
            // The old answer is cleared because it belonged to the previous question.
            deleteCaptchaAnswer.value = ""
        } catch (e: Exception) {
            // On failure, the previous token and question are kept.
            onMessage(e.message ?: "Не удалось загрузить капчу")
        } finally {
            // The flag is cleared whether the fetch succeeded or failed, which re-enables the
            // refresh and delete buttons.
            deleteCaptchaLoading.value = false
        }
    }
}
