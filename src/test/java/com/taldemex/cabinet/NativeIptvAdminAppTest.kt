/*
 * Tests the IPTV admin app hosted in a Host activity against the stub's API backend. It covers
 * login, player and source VPN modes, playlist import and render, the category and channel editor,
 * templates, and client management. Setup mostly goes straight through NativeIptvApi (sign in,
 * create a client, publish and import a playlist), so each test starts from a known server state
 * before launch. The UI is then driven by text lookups, and act waits for each job's result
 * message. Server state is read through server, which holds the backend's monitor while reading;
 * the shared M3U sample has three channels in two groups.
 */
package com.taldemex.cabinet

import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ApiBackend
import stubs.StubServer

/** The IPTV admin app hosted as the clientsiptv brand's MainActivity would, against the api.example stub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2600dp")
class NativeIptvAdminAppTest {
    /**
     * Sets the app as content in onCreate, so the app is built whenever the scenario creates the
     * activity.
     */
    class Host : ComponentActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContent { NativeIptvAdminApp() }
        }
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val stub = StubServer().start()
    /**
     * Uses the same application context as the app, so a signIn before launch makes the app open
     * signed in, and api.token shows the app's own login and logout.
     */
    private val api = NativeIptvApi(context)

    @After fun stopStub() = shutDownAndDrain(stub)

    private fun launch(): ActivityScenario<Host> {
        // Registers Host so ActivityScenario can resolve it.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, Host::class.java))
        return ActivityScenario.launch(Host::class.java)
    }

    /**
     * Runs read against the backend while holding its monitor, so the read does not interleave
     * with other code that locks the same object.
     */
    private fun <T> server(read: ApiBackend.() -> T): T = synchronized(stub.api) { stub.api.read() }

    /**
     * substring lets a test wait for messages that end in a generated value, such as a new client
     * code.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Clicks [button] and waits for the job's [done] message. */
    private fun act(button: String, done: String) {
        click(button)
        waitForText(done)
    }

    /**
     * hasText also matches a field's current content, so a field can be found by its label or by
     * the text it holds.
     */
    private fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label))

    /** The title of the list row (or chip) showing [text], not a text field that holds it; first or last of them. */
    private fun row(text: String, last: Boolean = false) =
        compose.onAllNodes(hasText(text) and !hasSetTextAction(), useUnmergedTree = true).let { if (last) it.onLast() else it.onFirst() }

    private fun signIn() = runBlocking { api.loginByCode(stub.api.login.issueLoginCode()) }

    /**
     * Only the name is given; the other client fields are sent empty.
     */
    private fun client(name: String): JSONObject = runBlocking { api.createClient(api.token, name, "", "", "") }

    private fun importSource(client: JSONObject, name: String, url: String, m3u: String): JSONObject {
        // The URL must be published on the stub before the import, because the server fetches the
        // playlist from it.
        stub.api.publishPlaylist(url, m3u)
        return runBlocking {
            // Imports into the client found by client_code and returns only the source object from
            // the reply.
            api.importSource(api.token, client.getString("client_code"), null, name, listOf(url), "", null, null, "").getJSONObject("source")
        }
    }

    /**
     * Channels of one source, in the order the backend's map yields them.
     */
    private fun channelsIn(sourceId: Int) = server { channels.values.filter { it.getInt("source_id") == sourceId } }

    private fun categoryOf(channel: String) = server {
        // Finds the first channel with that name and resolves its category_id to a name; getValue
        // throws if the category is missing.
        channels.values.first { it.getString("name") == channel }.getInt("category_id").let { categories.getValue(it).getString("name") }
    }

    /**
     * Groups Новости (two channels) and Кино (one). Only the first channel has catchup-days="3",
     * which later shows up as archive_days 3.
     */
    private val news = """
        #EXTM3U
        #EXTINF:-1 group-title="Новости" catchup-days="3",Первый
        https://streams.example/1.m3u8
        #EXTINF:-1 group-title="Новости",Второй
        https://streams.example/2.m3u8
        #EXTINF:-1 group-title="Кино",Третий
        https://streams.example/3.m3u8
    """.trimIndent()

    @Test fun loginWithIssuedCodeOpensWorkbenchUnknownCodeShowsServerErrorAndExitReturns() {
        launch().use {
            field("Код входа").performTextReplacement("999999")
            // An unknown code leaves the server's HTTP 400 text on screen and stores no token.
            act("Войти", "HTTP 400: Код не найден или уже использован")
            assertNull(api.token)

            field("Код входа").performTextReplacement(stub.api.login.issueLoginCode("olga"))
            act("Войти", "Обновлено.")
            compose.onNodeWithText("olga").assertExists()
            assertEquals("olga", stub.api.login.loginForToken(api.token))

            // Exit is done once the login button text is back.
            act("Выйти", "Войти")
            assertNull(api.token)
        }
    }

    @Test fun playerDeviceSelectedAndDeviceAndIptvVpnModesSwitched() {
        signIn()
        stub.api.registerPlayerDevice("Гостиная")
        // Two players are registered, and only the second one's id is kept for checks.
        val kitchen = stub.api.registerPlayerDevice("Кухня").getInt("id")
        val source = importSource(client("Анна"), "Дом", "https://lists.example/news.m3u", news).getInt("id")
        launch().use {
            waitForText("Обновлено.")
            click("Плееры")
            row("Кухня").performClick()
            act("VPN плеера: вкл", "VPN режим плеера включён.")
            // Only the selected second player switched on, so the list in registration order reads
            // false, true.
            assertEquals(listOf(false, true), server { devices.values.map { it.getBoolean("vpn_mode") } })
            assertEquals("vpn_proxy:tv_stable", server { devices.getValue(kitchen).getString("route_mode") })
            compose.onNodeWithText("android-tv · VPN вкл").assertExists()

            click("Источники")
            row("Дом").performClick()
            waitForText("Источник выбран: Дом.")
            // The message counts the sources changed: one.
            act("VPN для IPTV: вкл", "VPN режим IPTV включён: 1.")
            assertEquals(true, server { sources.getValue(source).getBoolean("vpn_mode") })
            act("VPN для IPTV: выкл", "VPN режим IPTV выключен: 1.")
            // Turning VPN off also resets the source's route mode, not only its flag.
            assertEquals("direct:origin_redirect", server { sources.getValue(source).getString("route_mode") })
        }
    }

    @Test fun sourceImportedRenderedChosenCopiedAndOpened() {
        signIn()
        client("Анна")
        // Published but not imported, so the import goes through the UI.
        stub.api.publishPlaylist("https://lists.example/news.m3u", news)
        launch().use {
            waitForText("Обновлено.")
            // Selecting the client first ties the imported source to it.
            row("Анна").performClick()
            click("Источники")
            field("Название").performTextReplacement("Дом")
            field("Ссылки на плейлисты (по одной в строке)").performTextReplacement("https://lists.example/missing.m3u")
            // An unreachable URL gives the server's 422 message, and nothing is imported.
            act("Импорт", "HTTP 422: Не удалось загрузить плейлист: https://lists.example/missing.m3u")

            field("Ссылки на плейлисты (по одной в строке)").performTextReplacement("https://lists.example/news.m3u")
            act("Импорт", "Импортировано каналов: 3.")
            val source = server { sources.values.single() }
            // Channels keep the playlist's order.
            assertEquals(listOf("Первый", "Второй", "Третий"), channelsIn(source.getInt("id")).map { it.getString("name") })

            act("Рендер", "Плейлист собран: 3 каналов.")
            // The expected public link is built from the source id; render stores it as
            // public_url.
            val link = "https://cabinet.example/iptv/iptv-${source.getInt("id")}.m3u"
            assertEquals(link, server { source.getString("public_url") })

            click("Новый источник")
            // New source clears the form, and picking the row fills it again.
            field("Название").assert(!hasText("Дом"))
            row("Дом").performClick()
            waitForText("Источник выбран: Дом.")
            field("Название").assert(hasText("Дом"))
            click("Редактор")
            row("Кино").assertExists()

            click("Источники")
            click("Копировать")
            // Copy puts the public link on the clipboard as the first clip item.
            assertEquals(link, context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
            click("Открыть")
            // Open starts an ACTION_VIEW activity on the same link.
            val opened = shadowOf(context).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(link, opened.dataString)
        }
    }

    @Test fun listEditorChangesCategoriesAndChannels() {
        signIn()
        val source = importSource(client("Анна"), "Дом", "https://lists.example/news.m3u", news).getInt("id")
        // Names of this source's categories, ordered by sort_order.
        fun categoryNames() = server { categories.values.filter { it.getInt("source_id") == source }.sortedBy { it.getInt("sort_order") }.map { it.getString("name") } }
        launch().use {
            waitForText("Обновлено.")
            click("Источники")
            row("Дом").performClick()
            waitForText("Источник выбран: Дом.")
            click("Редактор")

            field("Название категории").performTextReplacement("Спорт")
            act("Добавить", "Категория создана.")
            row("Кино").performClick()
            field("Название категории").performTextReplacement("Фильмы")
            act("Переименовать", "Категория переименована.")
            act("Скрыть", "Категория скрыта.")
            // Moving the renamed category up puts it first: the order goes from Новости, Кино,
            // Спорт to Фильмы, Новости, Спорт.
            act("Выше", "Порядок категорий сохранён.")
            assertEquals(listOf("Фильмы", "Новости", "Спорт"), categoryNames())
            assertEquals(true, server { categories.values.first { it.getString("name") == "Фильмы" }.getBoolean("is_hidden") })
            row("Спорт").performClick()
            act("Удалить категорию", "Категория удалена.")
            assertEquals(listOf("Фильмы", "Новости"), categoryNames())

            row("Новости").performClick()
            // With the Новости category selected, its channel is picked and renamed.
            row("Первый").performClick()
            field("Название канала").performTextReplacement("Первый HD")
            act("Сохранить канал", "Канал сохранён.")
            // Renaming keeps the archive depth imported from catchup-days.
            assertEquals(3, server { channels.values.first { it.getString("name") == "Первый HD" }.getInt("archive_days") })

            // The last match is the move target; moving all of Новости carries both its channels,
            // Первый HD and Второй, so the count is 2.
            row("Фильмы", last = true).performClick()
            act("Перенести все", "Перенесено каналов: 2.")
            assertEquals("Фильмы", categoryOf("Второй"))

            // The first match selects Фильмы as the category being edited.
            row("Фильмы").performClick()
            row("Второй").performClick()
            act("Удалить канал", "Канал удалён.")
            row("Третий").performClick()
            // Moves the one selected channel back, so the count is 1.
            row("Новости", last = true).performClick()
            act("Перенести канал", "Перенесено каналов: 1.")
            assertEquals("Новости", categoryOf("Третий"))
            // After the deletion only two channels are left in this source.
            assertEquals(listOf("Первый HD", "Третий"), channelsIn(source).map { it.getString("name") })
        }
    }

    @Test fun sourceSavedAsTemplateAndTemplateAppliedToAnother() {
        signIn()
        val anna = client("Анна")
        importSource(anna, "Дом", "https://lists.example/news.m3u", news)
        // The second source gets a one-channel playlist with no #EXTM3U header.
        val dacha = importSource(anna, "Дача", "https://lists.example/sport.m3u", "#EXTINF:-1 group-title=\"Спорт\",Матч\nhttps://streams.example/9.m3u8").getInt("id")
        launch().use {
            waitForText("Обновлено.")
            click("Источники")
            row("Дом").performClick()
            waitForText("Источник выбран: Дом.")
            click("Редактор")
            field("Имя шаблона").performTextReplacement("Базовый")
            act("Сохранить шаблон", "Шаблон сохранён: Базовый.")
            // The template is stored as a source flagged is_template with a copy of all three
            // channels; single() requires exactly one template.
            assertEquals(3, server { channelsIn(sources.values.single { it.optBoolean("is_template") }.getInt("id")).size })

            click("Источники")
            row("Дача").performClick()
            waitForText("Источник выбран: Дача.")
            click("Редактор")
            row("Базовый").performClick()
            act("Применить шаблон", "Шаблон применён.")
            // Applying the template replaces the second source's channel with the template's
            // three, in playlist order.
            assertEquals(listOf("Первый", "Второй", "Третий"), channelsIn(dacha).map { it.getString("name") })
            row("Новости").assertExists()
        }
    }

    @Test fun clientsCreatedSearchedFilteredSelectedAndDeleted() {
        signIn()
        importSource(client("Анна"), "Дом", "https://lists.example/news.m3u", news)
        client("Вера")
        launch().use {
            waitForText("Обновлено.")
            field("Имя").performTextReplacement("Борис")
            // The phone has spaces around it, and the stored value is expected trimmed.
            field("Телефон").performTextReplacement(" +7 900 000-00-00 ")
            click("Создать клиента")
            waitForText("Клиент создан: CL", substring = true)
            assertEquals("+7 900 000-00-00", server { clients.values.single { it.getString("full_name") == "Борис" }.getString("phone") })
            // Three clients exist, and their cabinet passwords are all different.
            assertEquals("every cabinet has its own password", 3, server { cabinetPasswords.values.toSet().size })

            // Only the first client has a source, so the IPTV filter keeps it and the no-IPTV
            // filter keeps the new client.
            click("С IPTV")
            compose.onNodeWithText("Борис").assertDoesNotExist()
            row("Анна").assertExists()
            click("Без IPTV")
            compose.onNodeWithText("Анна").assertDoesNotExist()
            row("Борис").assertExists()
            click("Все")

            field("Поиск клиента").performTextReplacement("Анн")
            // A partial name finds one client, and an empty query afterwards lists all three.
            act("Найти", "Найдено клиентов: 1.")
            row("Анна").performClick()
            waitForText("IPTV клиента Анна")
            field("Поиск клиента").performTextReplacement("")
            act("Найти", "Найдено клиентов: 3.")

            // In multi-select mode row clicks mark rows, so one delete removes both marked
            // clients.
            click("Выбрать несколько")
            row("Борис").performClick()
            row("Вера").performClick()
            act("Удалить", "Удалено клиентов: 2.")
            assertEquals(listOf("Анна"), server { clients.values.map { it.getString("full_name") } })

            // Back in single selection, delete removes only the selected client, which empties the
            // list.
            click("Обычный выбор")
            row("Анна").performClick()
            act("Удалить", "Удалено клиентов: 1.")
            assertEquals(0, server { clients.size })
        }
    }
}
