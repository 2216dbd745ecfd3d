/*
 * Tests the RU Mobile admin editor under Robolectric against the stub admin panel. Tests either
 * log in by code through the UI or seed a token with RuMobileAdminApi before launch, then edit the
 * loaded config across its tabs. Each change is checked by pressing save, waiting for the
 * confirmation, and reading the JSON config the stub then holds. When an added item repeats a
 * label, index 1 picks the new field.
 */
package com.taldemex.cabinet

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class RuMobileAdminAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = StubServer().start()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Used outside the UI to log in before launch and to check whether a token is stored.
     */
    private val api = RuMobileAdminApi(context)

    @After fun stopStub() = shutDownAndDrain(stub)

    /** The admin app in a test-registered activity (the default brand starts the web workspace). */
    private fun launch(): ActivityScenario<ComponentActivity> {
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        return ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { RuMobileAdminApp() } }
    }

    /** Starts with a stored token, as the admin hub seeds it: the config loads without the login. */
    private fun launchSignedIn(config: JSONObject): ActivityScenario<ComponentActivity> {
        // The config is set before launch so the app loads it right after starting.
        stub.adminPanel.config = config
        runBlocking { api.loginByCode(stub.adminPanel.login.issueLoginCode()) }
        // Returns only after the load message, so every test starts on loaded data.
        return launch().also { waitForText("Данные загружены.") }
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun field(label: String, index: Int = 0) = compose.onAllNodes(hasSetTextAction() and hasText(label))[index]

    private fun type(label: String, text: String, index: Int = 0) = field(label, index).performScrollTo().performTextReplacement(text)

    /**
     * index picks among nodes with the same text; each is scrolled into view before the click.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodes(hasText(text))[index].performScrollTo().performClick()

    /**
     * Returns whatever config object the stub holds after confirming the save.
     */
    private fun saved(): JSONObject {
        compose.onNodeWithText("Сохранить").performClick()
        waitForText("Сохранено. RU Mobile получит данные при следующей загрузке.")
        return stub.adminPanel.config
    }

    private fun enterCode(code: String) {
        // Expects the login screen to have a single text field; onNode fails when more than one
        // matches.
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        compose.onNodeWithText("Войти").performClick()
    }

    @Test fun codeLoginLoadsStoredConfigAndUnknownCodeShowsServerError() {
        stub.adminPanel.config = JSONObject().put("title", "Весенняя витрина")
        launch().use {
            // A code the stub refuses shows its HTTP 400 message and leaves no token stored.
            enterCode("000000")
            waitForText("HTTP 400: Код не найден или уже использован")
            assertNull(api.token)

            // A code issued for a named user logs in, shows that name and puts the stored title
            // into its field.
            enterCode(stub.adminPanel.login.issueLoginCode("olga"))
            waitForText("Вход выполнен.")
            assertNotNull(api.token)
            compose.onNodeWithText("olga").assertExists()
            compose.onNode(hasSetTextAction() and hasText("Весенняя витрина")).assertExists()
        }
    }

    @Test fun savedConfigIsStoredAndLoadsBackAfterNewLogin() {
        launchSignedIn(JSONObject().put("title", "Старый заголовок")).use {
            type("Заголовок", "Новый заголовок")
            type("Срок по умолчанию, мес.", "24")
            val saved = saved()
            assertEquals("Новый заголовок", saved.getString("title"))
            assertEquals(24, saved.getInt("default_term"))

            // Logging out clears the token. A fresh login then loads the saved title back from the
            // stub.
            compose.onNodeWithText("Выйти").performClick()
            waitForText("Войти")
            assertNull(api.token)
            enterCode(stub.adminPanel.login.issueLoginCode())
            waitForText("Вход выполнен.")
            compose.onNode(hasText("Новый заголовок")).assertExists()
        }
    }

    @Test fun tariffsAreHiddenAndAdded() {
        val tariffs = JSONArray()
            .put(JSONObject().put("id", "base").put("title", "Базовый").put("price", 33000))
            .put(JSONObject().put("id", "max").put("title", "Максимум").put("price", 69000))
        launchSignedIn(JSONObject().put("tariffs", tariffs)).use {
            click("Тарифы")
            // Hiding the first tariff removes it from the screen, yet the save keeps it in the
            // array with hidden true.
            click("Скрыть")
            compose.onNode(hasText("Базовый")).assertDoesNotExist()
            click("Добавить")
            // With the first tariff hidden, index 1 is the new tariff's field, after the remaining
            // visible one.
            type("Название", "Новый тариф", index = 1)
            type("Цена в месяц", "45000", index = 1)
            val saved = saved().getJSONArray("tariffs")
            assertEquals(3, saved.length())
            assertTrue(saved.getJSONObject(0).getBoolean("hidden"))
            assertFalse(saved.getJSONObject(1).optBoolean("hidden"))
            assertEquals("Новый тариф", saved.getJSONObject(2).getString("title"))
            assertEquals(45000, saved.getJSONObject(2).getInt("price"))
        }
    }

    @Test fun phoneOverrideIsSetAndResetAndPhonesAreAddedAndDeleted() {
        val phones = JSONArray().put(
            JSONObject().put("id", "xperia-1").put("maker", "sony").put("display_name", "Xperia 1 VI").put("memory", "256GB")
                .put("factory_price", 1_399_000).put("support", 300_000)
        )
        launchSignedIn(JSONObject().put("custom_phones", phones)).use {
            click("Телефоны")
            // An unrelated query hides the custom model, and the second query finds a built-in
            // entry whose line carries its price.
            type("Поиск телефона", "iphone")
            compose.onNode(hasText("Xperia 1 VI 256GB")).assertDoesNotExist()
            type("Поиск телефона", "galaxy s25")
            compose.onNode(hasText("원가 1,155,000원", substring = true)).assertExists()

            click("Galaxy S25 256GB")
            type("Название на витрине", "Galaxy S25 Special")
            // Turning on the first switch that is off is recorded as promo true in an override
            // keyed by the phone's id.
            compose.onAllNodes(isOff())[0].performScrollTo().performClick()
            val override = saved().getJSONObject("phones").getJSONObject("galaxy-s25-256")
            assertEquals("Galaxy S25 Special", override.getString("public_name"))
            assertTrue(override.getBoolean("promo"))
            // A built-in phone offers no delete button; reset drops its override from phones
            // instead.
            compose.onNodeWithText("Удалить").assertDoesNotExist()

            click("Сбросить")
            assertFalse(saved().getJSONObject("phones").has("galaxy-s25-256"))

            // A custom phone is added. Then the seeded custom one is found and deleted, leaving
            // only the new model.
            type("Модель", "Pixel 9")
            type("Память", "128GB")
            click("Добавить телефон")
            type("Поиск телефона", "xperia")
            click("Xperia 1 VI 256GB")
            click("Удалить")
            val custom = saved().getJSONArray("custom_phones")
            assertEquals(1, custom.length())
            assertEquals("Pixel 9", custom.getJSONObject(0).getString("display_name"))
            assertEquals("128GB", custom.getJSONObject(0).getString("memory"))
        }
    }

    @Test fun giftsAndNotificationsAreEdited() {
        val gifts = JSONArray().put(JSONObject().put("id", "case").put("title", "Чехол").put("note", ""))
        launchSignedIn(JSONObject().put("gifts", gifts)).use {
            click("Подарки")
            click("Добавить подарок")
            // The added gift's field is the second with that label. Delete at index 0 then removes
            // the seeded gift, so only the new one is saved.
            type("Подарок", "Наушники", index = 1)
            click("Удалить")
            click("Добавить уведомление")
            type("Заголовок", "Скидки недели")
            val saved = saved()
            val savedGifts = saved.getJSONArray("gifts")
            assertEquals(1, savedGifts.length())
            assertEquals("Наушники", savedGifts.getJSONObject(0).getString("title"))
            val notice = saved.getJSONArray("notifications").getJSONObject(0)
            assertEquals("Скидки недели", notice.getString("title"))
            // A new notification is dated as today() formats it and starts enabled.
            assertEquals(today(), notice.getString("date"))
            assertTrue(notice.getBoolean("enabled"))
        }
    }

    @Test fun rawJsonIsAppliedAndInvalidJsonRefused() {
        launchSignedIn(JSONObject().put("title", "Как было")).use {
            click("JSON")
            // Text without its closing brace is refused, and the save still stores the old title.
            compose.onNode(hasSetTextAction()).performTextReplacement("{\"title\": \"Из JSON\"")
            waitForText("JSON с ошибкой: изменения не применены.")
            assertEquals("Как было", saved().getString("title"))

            // Valid JSON replaces both keys in the saved config.
            compose.onNode(hasSetTextAction()).performTextReplacement("{\"title\": \"Из JSON\", \"default_term\": 30}")
            val saved = saved()
            assertEquals("Из JSON", saved.getString("title"))
            assertEquals(30, saved.getInt("default_term"))
        }
    }
}
