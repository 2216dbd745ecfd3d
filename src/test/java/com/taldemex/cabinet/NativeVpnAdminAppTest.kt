/*
 * Drives the stand-alone VPN admin app under Robolectric against a stub server. Each test seeds
 * clients and profiles through NativeVpnApi outside the UI, then launches Host and clicks through
 * the Compose tree by visible text. It checks the result in the stub backend's state. signIn must
 * run before client or profile, which need api.token, and running it before launch lets the app
 * open already signed in. Status messages are awaited because requests finish asynchronously, and
 * backend reads hold the backend's lock.
 */
package com.taldemex.cabinet

import android.app.Application
import android.app.DownloadManager
import android.app.DownloadManager.Request
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.util.Pair
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import stubs.ApiBackend
import stubs.StubServer

/** The VPN admin app (the hub's Vpn module) hosted on its own, against the api.example stub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2600dp")
class NativeVpnAdminAppTest {
    /**
     * An activity whose only content is the admin app; launch registers it with Robolectric's
     * package manager so ActivityScenario can start it.
     */
    class Host : ComponentActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContent { NativeVpnAdminApp() }
        }
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Started when JUnit builds the class, once per test method, and shut down by stopStub after
     * each test, so no test sees another's data.
     */
    private val stub = StubServer().start()
    private val api = NativeVpnApi(context)

    @After fun stopStub() = shutDownAndDrain(stub)

    private fun launch(): ActivityScenario<Host> {
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, Host::class.java))
        return ActivityScenario.launch(Host::class.java)
    }

    /**
     * Runs read while holding the backend object's monitor, so assertions see state unmixed with
     * any request handling that locks the same object.
     */
    private fun <T> server(read: ApiBackend.() -> T): T = synchronized(stub.api) { stub.api.read() }

    /**
     * Polls up to 10 seconds for a node whose text matches exactly and throws on timeout, which is
     * how a missing status message fails a test.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Clicks [button] and waits for the job's [done] message. */
    private fun act(button: String, done: String) {
        click(button)
        waitForText(done)
    }

    /**
     * Picks the input whose semantics text carries the label, so fields are found by caption
     * rather than by content.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** The [label] button (or checkbox, for null) of the list row showing [row]. */
    private fun inRow(row: String, label: String?) =
        compose.onNode((if (label == null) isToggleable() else hasText(label)) and hasAnyAncestor(hasText(row, substring = true)))

    /**
     * Creates a client with an empty second argument and returns the server's client object, whose
     * client_code profile reads.
     */
    private fun client(name: String): JSONObject = runBlocking { api.createClient(api.token!!, name, "") }

    /**
     * Sends a null node as JSON null rather than omitting it, and returns the id from the
     * response's vpn_profile object.
     */
    private fun profile(client: JSONObject, name: String, node: Int? = null): Int = runBlocking {
        api.createVpnProfile(api.token!!, JSONObject().put("client_code", client.getString("client_code")).put("config_name", name).put("server_node_id", node ?: JSONObject.NULL))
    }.getJSONObject("vpn_profile").getInt("id")

    /**
     * Logs the shared api in with a code the stub issues directly, skipping the login screen.
     */
    private fun signIn() = runBlocking { api.loginByCode(stub.api.login.issueLoginCode()) }

    /**
     * Reparses the stored profile, so the snapshot does not follow later server changes; getValue
     * throws if the id is gone.
     */
    private fun profileOf(id: Int) = server { JSONObject(vpnProfiles.getValue(id).toString()) }

    /**
     * The client is created behind the app's back, so its name only shows after the header
     * refresh.
     */
    @Test fun loginWithIssuedCodeThenHeaderRefreshShowsNewClients() {
        launch().use {
            field("Код входа").performTextReplacement(stub.api.login.issueLoginCode("olga"))
            act("Войти", "Обновлено.")
            compose.onNodeWithText("olga").assertExists()
            client("Анна")
            click("Обновить")
            waitForText("Анна")
        }
    }

    @Test fun clientsSearchedCreatedShortNameRefusedAndDeleted() {
        signIn()
        client("Анна")
        client("Борис")
        launch().use {
            waitForText("Обновлено.")
            field("Имя, телефон или client_code").performTextReplacement("Анн")
            act("Найти", "Поиск выполнен.")
            compose.onNodeWithText("Борис").assertDoesNotExist()

            // A padded one-letter input is refused with the prompt message, and the two seeded
            // clients remain the only ones.
            field("Имя, телефон или client_code").performTextReplacement(" В ")
            act("Создать клиента", "Введите имя, телефон или client_code.")
            assertEquals(2, server { clients.size })
            field("Имя, телефон или client_code").performTextReplacement("Вера")
            act("Создать клиента", "Клиент создан и выбран.")
            // Three clients exist now, so three distinct stored passwords prove no two cabinets
            // share one.
            assertEquals("every cabinet has its own password", 3, server { cabinetPasswords.values.toSet().size })
            click("Редактор")
            // The editor header names the new client with the code of the last stored client,
            // which relies on clients keeping insertion order.
            waitForText("Клиент: Вера (${server { clients.values.last().getString("client_code") }})")

            click("Клиенты")
            inRow("Вера", "Удалить").performClick()
            waitForText("Клиент удалён.")
            assertEquals(listOf("Анна", "Борис"), server { clients.values.map { it.getString("full_name") } })
        }
    }

    @Test fun profilesSearchedPausedResumedDeletedAndBulkDeleted() {
        signIn()
        val anna = client("Анна")
        val home = profile(anna, "anna-home")
        profile(anna, "anna-work")
        profile(anna, "anna-car")
        launch().use {
            waitForText("Обновлено.")
            click("VPN")
            // The search narrows the list to the work profile; clearing the query and searching
            // again brings every row back.
            field("Поиск VPN").performTextReplacement("work")
            act("Найти", "VPN список обновлён.")
            compose.onNodeWithText("anna-home").assertDoesNotExist()
            field("Поиск VPN").performTextReplacement("")
            click("Найти")
            waitForText("anna-home")

            // Pause and resume are each checked twice, by the message and by the stored status
            // going to paused, then active.
            inRow("anna-home", "Пауза").performClick()
            waitForText("VPN на паузе.")
            assertEquals("paused", profileOf(home).getString("status"))
            inRow("anna-home", "Возобновить").performClick()
            waitForText("VPN возобновлён.")
            assertEquals("active", profileOf(home).getString("status"))

            inRow("anna-home", "Удалить").performClick()
            waitForText("VPN удалён.")
            // With the home profile gone, ticking the two remaining checkboxes makes the bulk
            // button read 2 and delete both.
            inRow("anna-work", null).performClick()
            inRow("anna-car", null).performClick()
            act("Удалить выбранные: 2", "Выбранные VPN удалены.")
            assertEquals(0, server { vpnProfiles.size })
        }
    }

    @Test fun configDownloadedThroughDownloadManagerElseSavedFromTheServer() {
        signIn()
        val node = stub.api.addServerNode("Frankfurt", "DE").getInt("id")
        val id = profile(client("Анна"), "anna-home", node)
        launch().use { scenario ->
            waitForText("Обновлено.")
            click("VPN")
            inRow("anna-home", "Скачать").performClick()
            compose.waitUntil(10_000) { shadowOf(context.getSystemService(DownloadManager::class.java)).requestCount == 1 }
            val request = shadowOf(shadowOf(context.getSystemService(DownloadManager::class.java)).getRequest(0) as Request)
            assertEquals("https://api.example/api/v1/vpn/profiles/$id/download", request.uri.toString())
            // The download carries the seeding api's bearer token, and the app reports the
            // request's own destination path.
            assertTrue(request.requestHeaders.contains(Pair("Authorization", "Bearer ${api.token}")))
            waitForText("Сохранено: ${request.destination.path}")

            var downloads: File? = null
            // Removing the download service from the activity's base context makes the next
            // download bypass DownloadManager, and the app's external downloads directory is
            // captured as the place its file should land.
            scenario.onActivity {
                Shadow.extract<ShadowContextImpl>(it.baseContext).removeSystemService(Context.DOWNLOAD_SERVICE)
                downloads = it.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            }
            click("anna-home")
            click("Скачать конфиг")
            val saved = File(downloads, "anna-home.conf")
            waitForText("Сохранено: ${saved.path}")
            // The saved text must equal the stub's own rendering of the profile, and its endpoint
            // line includes the node id.
            assertEquals(server { vpnConfig(vpnProfiles.getValue(id)) }, saved.readText())
            assertTrue(saved.readText().contains("Endpoint = vpn$node.example:51820"))
        }
    }

    @Test fun editorPresetFillsTheFormSaveNeedsClientThenCreatesEditsAndExtends() {
        signIn()
        client("Анна")
        val node = stub.api.addServerNode("Frankfurt", "DE").getInt("id")
        launch().use {
            waitForText("Обновлено.")
            click("Редактор")
            act("Создать VPN", "Сначала выберите или создайте клиента.")
            assertEquals(0, server { vpnProfiles.size })

            click("Анна")
            click("Редактор")
            // The preset fills a 100 GB limit and an expiry 30 days after today as an ISO date.
            click("Стандарт")
            field("Лимит, GB").assert(hasText("100"))
            field("Действует до").assert(hasText(LocalDate.now().plusDays(30).toString()))
            click("Frankfurt · DE")
            field("Имя конфига").performTextReplacement("anna-home")
            act("Создать VPN", "VPN создан.")
            val id = server { vpnProfiles.keys.single() }
            val created = profileOf(id)
            // Expected values: the typed name, the stub's first client code, the chosen node, 100
            // for traffic and speed, and the preset name as notes.
            assertEquals(listOf("anna-home", "CL00001", node, 100, 100, "Стандарт"), listOf("config_name", "client_code", "server_node_id", "traffic_limit_gb", "speed_limit_mbps", "notes").map(created::get))

            field("Заметки").performTextReplacement("Офис")
            act("Сохранить VPN", "VPN сохранён.")
            assertEquals("Офис", profileOf(id).getString("notes"))

            // Extending adds to the current values: 100 GB becomes 200 and the 30-day expiry
            // becomes 60 days from today, and the form's limit field follows.
            act("+30 дней и 100 GB", "Добавлено 30 дней и 100 GB.")
            assertEquals(200.0, profileOf(id).getDouble("traffic_limit_gb"), 0.0)
            assertEquals(LocalDate.now().plusDays(60).toString(), profileOf(id).getString("expires_at"))
            field("Лимит, GB").assert(hasText("200"))
        }
    }
}
