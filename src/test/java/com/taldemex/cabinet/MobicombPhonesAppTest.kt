/*
 * Exercises the phone store screen, MobicombPhonesApp, hosted in a bare ComponentActivity against
 * a stub server that stands in for the admin panel and the cabinet. Each test instance starts its
 * own stub when it is constructed and drains it afterwards, so config, orders, accounts and served
 * images set through stub fields belong to that test alone. Helpers find nodes by their visible
 * text and click through semantics actions, and they wait up to ten seconds for text that only
 * appears after network calls. quoteRules calls quoteFor directly with the built-in phones and
 * tariffs, while contractChoicesChangeTheQuote checks the same kind of arithmetic as the screen
 * renders it.
 */
package com.taldemex.cabinet

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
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
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class MobicombPhonesAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The stub starts before any screen loads, so a test can set stub.adminPanel.config ahead of
     * launch or shut the stub down to make the server unreachable.
     */
    private val stub = StubServer().start()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @After fun stopStub() = shutDownAndDrain(stub)

    /** The store in a test-registered activity (the default brand starts the web workspace). */
    private fun launch(): ActivityScenario<ComponentActivity> {
        // Robolectric only launches activities that its package manager knows about, so the plain
        // ComponentActivity is registered first; calling addActivityIfNotPresent again on a later
        // launch adds nothing.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        // The chained wait for "Расчёт" means every test begins with the quote section already
        // rendered.
        return ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { MobicombPhonesApp() } }
            .also { waitForText("Расчёт") }
    }

    /**
     * Polls for up to ten seconds; with substring set to true, the text only has to occur
     * somewhere inside a node's text.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun count(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    /**
     * Takes the editable field at position index among those whose text matches the label, scrolls
     * it into view and replaces its whole content.
     */
    private fun type(label: String, text: String, index: Int = 0) =
        compose.onAllNodes(hasSetTextAction() and hasText(label))[index].performScrollTo().performTextReplacement(text)

    /** Clicks through the node's click action: touches miss nodes in a row that scrolls across a page that scrolls down. */
    private fun click(text: String, index: Int = 0) = compose.onAllNodes(hasText(text))[index].performSemanticsAction(SemanticsActions.OnClick)

    /** The menu button is the first thing on the screen that takes a click. */
    private fun openMenu() = compose.onAllNodes(hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)

    /** The answer to the cabinet's check shown on the screen ("Сколько будет a + b?"). */
    private fun captchaAnswer(): String {
        waitForText("Сколько будет", substring = true)
        // When several questions match, the last matching node is the one read.
        val question = compose.onAllNodes(hasText("Сколько будет", substring = true)).fetchSemanticsNodes().last()
            .config[SemanticsProperties.Text].first().text
        // For example, "Сколько будет 3 + 4?" gives "7"; the !! fails the test if no sum is found
        // in the question.
        return Regex("""(\d+) \+ (\d+)""").find(question)!!.destructured.let { (a, b) -> (a.toInt() + b.toInt()).toString() }
    }

    @Test fun startLoadsSavedConfigAndSearchedPhoneTakesTheShowcase() {
        // The saved config gives the store a new title, adds a custom Pixel 9 and disables the
        // iPhone 16 128GB entry.
        stub.adminPanel.config = JSONObject()
            .put("title", "Весенние телефоны")
            .put("custom_phones", JSONArray().put(JSONObject().put("id", "pixel-9").put("maker", "google").put("display_name", "Pixel 9").put("memory", "128GB").put("factory_price", 999_000)))
            .put("phones", JSONObject().put("iphone-16-128", JSONObject().put("enabled", false)))
        launch().use {
            compose.onNodeWithText("Весенние телефоны").assertExists()
            // Before any search, the default showcase phone's name is expected to appear twice on
            // screen.
            assertEquals(2, count("Galaxy S25 256GB"))
            type("Поиск", "pixel")
            // Searching for "pixel" leaves no iPhone 16 128GB node.
            assertEquals(0, count("iPhone 16 128GB"))
            click("Pixel 9 128GB")
            // Clicking the phone found by the search makes its name appear twice and removes
            // Galaxy S25 256GB, so it takes the showcase place.
            assertEquals(2, count("Pixel 9 128GB"))
            assertEquals(0, count("Galaxy S25 256GB"))
        }
    }

    @Test fun unreachableServerGivesBuiltInDefaults() {
        // Shutting the stub down before launch makes every load fail, and the screen must fall
        // back to the built-in title, subtitle and showcase phone.
        stub.shutdown()
        launch().use {
            compose.onNodeWithText("RU Mobile").assertExists()
            compose.onNodeWithText("Телефоны в рассрочку с поддержкой оператора").assertExists()
            assertEquals(2, count("Galaxy S25 256GB"))
        }
    }

    @Test fun contractChoicesChangeTheQuote() {
        launch().use {
            // Options are chosen by clicking their visible labels, starting with the 36-month
            // term.
            listOf("36", "KT", "Перенос номера", "Скидка 25% на тариф", "Партнёрская карта", "С домашним интернетом", "2").forEach { click(it) }
            click("5G Премиум · 89,000원")
            // Turns on the first switch on the screen that is currently off.
            compose.onAllNodes(isOff())[0].performSemanticsAction(SemanticsActions.OnClick)
            // The expected figures agree with each other: 63,535 × 6 + 33,835 × 30 = 381,210 +
            // 1,015,050 = 1,396,260, the 36-month total checked below.
            waitForText("63,535원")
            compose.onNodeWithText("33,835원").assertExists()
            compose.onNodeWithText("Всего за 36 мес.").assertExists()
            compose.onNodeWithText("1,396,260원").assertExists()
            compose.onNodeWithText("−15,000원").assertExists()
        }
    }

    @Test fun quoteRules() {
        val device = BuiltInPhones.first()
        // Destructuring takes the first tariff as premium and the fourth as economy.
        val (premium, _, _, economy) = DefaultRuMobileConfig.tariffs
        // Number transfer on the first operator for 24 months, with default extra-discount
        // settings.
        val transfer = quoteFor(device, 24, premium, economy, StoreOperators[0], ConnectionOption.NumberTransfer, ExtraDiscountSettings())
        assertEquals(600_000, transfer.deviceSupport)
        assertEquals(555_000, transfer.devicePrincipal)
        assertEquals(24_573, transfer.deviceMonthly)
        // The overpay is the monthly payment times the term minus the principal: 24,573 × 24 =
        // 589,752, and 589,752 − 555,000 = 34,752.
        assertEquals(34_752, transfer.overpay)
        // The monthly payment adds the plan to the device instalment: 24,573 + 89,000 = 113,573 on
        // premium for the first six months, and 49,573 − 24,573 leaves 25,000 for economy after
        // that.
        assertEquals(113_573, transfer.firstSixMonthly)
        assertEquals(49_573, transfer.afterSixMonthly)
        assertEquals(113_573 * 6 + 49_573 * 18, transfer.fullContractTotal)
        // A new line gets 500,000 of device support, against 600,000 for number transfer.
        assertEquals(500_000, quoteFor(device, 24, premium, economy, StoreOperators[0], ConnectionOption.NewLine, ExtraDiscountSettings()).deviceSupport)

        // In plan-discount mode, device support drops to zero and each plan is cut by a quarter:
        // 89,000 × 0.25 = 22,250, and 6,250 is a quarter of the 25,000 economy plan.
        val planMode = quoteFor(device, 24, premium, economy, StoreOperators[0], ConnectionOption.NumberTransfer, ExtraDiscountSettings(DiscountMode.PLAN_DISCOUNT))
        assertEquals(0, planMode.deviceSupport)
        assertEquals(22_250, planMode.selectionDiscountFirst)
        assertEquals(6_250, planMode.selectionDiscountAfter)
        assertEquals(89_000 - 22_250, planMode.firstPlanNet)

        val promo = BuiltInPhones.last()
        val promoQuote = quoteFor(promo, 24, premium, economy, StoreOperators[0], ConnectionOption.NewLine, ExtraDiscountSettings())
        // The last built-in phone carries an app promo of 31,900, which is added to 250,000 in
        // totalDiscount.
        assertEquals(31_900, promoQuote.appPromoDiscount)
        assertEquals(250_000 + 31_900, promoQuote.totalDiscount)
        // An extra 500,000 discount is expected to leave the principal at 0 rather than negative,
        // and to drop the promo discount to 0.
        val capped = quoteFor(promo.copy(additionalDiscount = 500_000), 24, premium, economy, StoreOperators[0], ConnectionOption.NewLine, ExtraDiscountSettings())
        assertEquals(0, capped.devicePrincipal)
        assertEquals(0, capped.appPromoDiscount)
    }

    @Test fun showcaseTiltListenerImagesAndRatings() {
        val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // An accelerometer is added to the shadow sensor manager so that the showcase tilt
        // listener has a sensor to register with.
        shadowOf(sensors).addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build())
        // Seeds one rating of 3, with a recommendation, from another client before the screen
        // opens.
        runBlocking { RuMobilePublicApi.submitPhoneSocial("galaxy-s25-256", "another-client", 3, true) }
        // A picture no earlier test loaded (loaded pictures stay in memory), for a colour not shown: it is preloaded.
        val mint = "/media/phones/mint-${System.nanoTime()}.png"
        // Only a mint colour image is configured for galaxy-s25-256, under a unique path, so it
        // has to be fetched from the stub.
        stub.adminPanel.config = JSONObject().put("phones", JSONObject().put("galaxy-s25-256",
            JSONObject().put("color_images", JSONObject().put("mint", "https://admin-panel.example$mint"))))
        launch().use {
            assertTrue(shadowOf(sensors).listeners.any { it is MobicombShowcaseTiltListener })
            compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Galaxy S25 256GB")).fetchSemanticsNodes().isNotEmpty() }
            // Passes only once the stub has served the mint image, even though that colour is not
            // the one on screen.
            compose.waitUntil(10_000) { mint in stub.adminPanel.servedImages }
            waitForText("Рейтинг 3.0 · оценок 1 · рекомендуют 1")

            // Tapping the second empty star gives a rating of 2, so the average of 3 and 2 is 2.5
            // over 2 ratings, and two filled stars appear.
            click("☆", index = 1)
            waitForText("Рейтинг 2.5 · оценок 2 · рекомендуют 1")
            assertEquals(2, count("★"))
            // Recommending raises the recommend count to 2 and leaves the rating unchanged.
            click("Рекомендую")
            waitForText("Рейтинг 2.5 · оценок 2 · рекомендуют 2")
            compose.onNodeWithText("Вы рекомендуете").assertExists()

            // Leaving the showcase for the menu must unregister the tilt listener.
            openMenu()
            waitForText("Конфиденциальность")
            assertTrue(shadowOf(sensors).listeners.isEmpty())
        }
    }

    @Test fun consultationOrderIsTakenAndRefusedOneGoesBySms() {
        launch().use {
            type("Имя", "Анна Ли")
            // Only a name has been entered, so the server refuses the order and the app falls back
            // to an SMS.
            click("Консультация")
            click("Отправить заявку")
            waitForText("Сервер не принял заявку: Укажите имя и телефон. Открыта SMS.")
            // nextStartedActivity is the SMS intent: ACTION_SENDTO to a fixed smsto number with
            // the phone's full name in the body, while the panel's orders stay empty.
            val sms = shadowOf(context).nextStartedActivity
            assertEquals(Intent.ACTION_SENDTO, sms.action)
            assertEquals("smsto:+821055550100", sms.dataString)
            assertTrue(sms.getStringExtra("sms_body")!!.contains("Samsung Galaxy S25 256GB"))
            assertTrue(stub.adminPanel.orders.isEmpty())

            // index 1 picks the second field labelled "Телефон", which is the order's phone field.
            type("Телефон", "010-1234-5678", index = 1)
            type("Город", "Сеул")
            click("Отправить заявку")
            waitForText("Заявка на консультацию #1 отправлена")
            // single() also checks that exactly one order was stored; the plan and term are the
            // defaults, standard and 24.
            val order = stub.adminPanel.orders.single()
            assertEquals("Анна Ли", order.getString("name"))
            assertEquals("010-1234-5678", order.getString("phone"))
            assertEquals("Сеул", order.getString("city"))
            assertEquals("galaxy-s25-256", order.getString("device_id"))
            assertEquals("standard", order.getString("plan_id"))
            assertEquals(24, order.getInt("term_months"))
        }
    }

    @Test fun myGksLoginRegistrationChecksAndAccountDeletion() {
        // A cabinet account exists before launch for the sign-in part of the test.
        stub.cabinet.addUser("01011112222", "secret1", "Анна", "Ли")
        launch().use {
            openMenu()
            type("Телефон или логин My GKS", "01011112222")
            type("Пароль", "secret1")
            click("Войти")
            waitForText("My GKS подключен")
            compose.onNodeWithText("Анна Ли · 01011112222").assertExists()
            click("Выйти")

            // Registration checks are hit one at a time: first a 5-character password, then a
            // repeat that does not match, then a missing check answer; only the last attempt
            // creates the account.
            click("Регистрация")
            // The check answer is read before the fields are filled in.
            val answer = captchaAnswer()
            type("Телефон", "01033334444")
            type("Имя", "Олег")
            type("Пароль", "12345")
            type("Повтор", "12345")
            click("Создать аккаунт")
            waitForText("Пароль должен быть не короче 6 символов")
            type("Пароль", "123456")
            click("Создать аккаунт")
            waitForText("Пароли не совпадают")
            type("Повтор", "123456")
            click("Создать аккаунт")
            waitForText("Пройдите проверку")
            assertFalse(stub.cabinet.hasAccount("01033334444"))
            type("Ответ", answer)
            click("Создать аккаунт")
            waitForText("Регистрация открыта")
            assertTrue(stub.cabinet.hasAccount("01033334444"))

            // Deleting an account needs the password, the typed confirmation word and a fresh
            // check answer.
            click("Удаление аккаунта")
            type("Пароль аккаунта", "wrong-password")
            type("Введите УДАЛИТЬ", "УДАЛИТЬ")
            type("Ответ на проверку", captchaAnswer())
            click("Удалить аккаунт")
            waitForText("Неверный пароль")
            // The refused request used up the check: the panel loads a new one before it takes the next try.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Удалить аккаунт") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            // The account still exists after the refused delete.
            assertTrue(stub.cabinet.hasAccount("01033334444"))
            type("Пароль аккаунта", "123456")
            type("Ответ на проверку", captchaAnswer())
            click("Удалить аккаунт")
            // The correct password with a new answer deletes the account, and the sign-in form
            // comes back.
            waitForText("Запрос выполнен. Аккаунт удален.")
            assertFalse(stub.cabinet.hasAccount("01033334444"))
            compose.onNodeWithText("Телефон или логин My GKS").assertExists()
        }
    }
}
