/*
 * Robolectric tests of the cabinet shell: login, registration, tab switching and session expiry.
 * Results are checked through the UI and the gks_cabinet preferences. Each test starts a fresh
 * stub server and launches the cabinet through the shared host helpers.
 */
package com.taldemex.cabinet

import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class CabinetAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = StubServer().start()

    @After fun stopStub() = shutDownAndDrain(stub)

    /**
     * Finds an editable field by its label and replaces its whole text.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    private fun logIn(phone: String, password: String) {
        type("Телефон", phone)
        type("Пароль", password)
        compose.onNodeWithText("Войти").performClick()
    }

    /**
     * The Profile tab label serves as the sign that the tab bar, and so the logged-in cabinet, is
     * on screen.
     */
    private fun waitForTabBar() = compose.waitUntil(10_000) { compose.onAllNodes(hasText(Tab.Profile.label)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun loginStoresTokenReplacesCachesAndStoredTokenOpensCabinetOnNextStart() {
        val account = stub.cabinetApi.addAccount("+821011112222", "pass-1")
        // Seeds a cached payload for another phone. The wait below passes only once the login's
        // reply has replaced it.
        cabinetPrefs().edit().putString("cache_payload_v1", JSONObject().put("client", JSONObject().put("phone", "+820000")).toString()).commit()
        launchCabinet().use {
            logIn(account.phone, account.password)
            waitForTabBar()
            compose.waitUntil(10_000) { cabinetPrefs().getString("cache_payload_v1", "")!!.contains(account.phone) }
        }
        // assertSame checks that the stored token maps to this very account object in the stub.
        assertSame(account, stub.cabinetApi.accountForToken(cabinetPrefs().getString("token", null)))
        assertEquals("mobile", cabinetPrefs().getString("app_mode", null))

        // A second launch with the stored token opens Home directly, with no login button.
        launchCabinet().use {
            compose.waitForIdle()
            compose.tabItem(Tab.Home).assertIsSelected()
            compose.onNodeWithText("Войти").assertDoesNotExist()
        }
    }

    @Test fun wrongPasswordShowsServerErrorAndStoresNoToken() {
        stub.cabinetApi.addAccount("+821011112222", "pass-1")
        launchCabinet().use {
            logIn("+821011112222", "wrong")
            compose.waitForText("Неверный телефон или пароль")
            // A refused login leaves no token behind.
            assertNull(cabinetPrefs().getString("token", null))
        }
    }

    @Test fun pendingSharedWishOpensFinancesAfterLogin() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // A share intent saved before login makes the first cabinet start after login select the
        // Calc tab.
        ShoppingWishShare.saveFromIntent(context, Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://www.coupang.com/vp/products/7312"))
        val account = stub.cabinetApi.addAccount("+821011112222", "pass-1")
        launchCabinet().use {
            logIn(account.phone, account.password)
            waitForTabBar()
            compose.tabItem(Tab.Calc).assertIsSelected()
        }
    }

    @Test fun registrationChecksCaptchaAndRightAnswerOpensCabinet() {
        launchCabinet().use {
            compose.onNodeWithText("Регистрация").performClick()
            // Opening registration fetches one captcha; the stub's question list grows by one per
            // fetch.
            compose.waitUntil(10_000) { stub.cabinetApi.captchaQuestions.size == 1 }
            compose.waitForText(stub.cabinetApi.captchaQuestions.last())
            type("Телефон", "+821055556666")
            type("E-mail", "mina@mail.example")
            type("Имя", "Мина")
            type("Фамилия", "Пак")
            type("Пароль", "new-pass")
            type("Повторите пароль", "new-pass")
            type("Ответ", "100")
            compose.onNodeWithText("Создать кабинет").performScrollTo().performClick()
            compose.waitForText("Неверный ответ на капчу")
            // The wrong answer is refused, and the stub holds no account for the phone.
            assertNull(stub.cabinetApi.account("+821055556666"))

            compose.onNodeWithText("Обновить").performScrollTo().performClick()
            compose.waitUntil(10_000) { stub.cabinetApi.captchaQuestions.size == 2 }
            val question = stub.cabinetApi.captchaQuestions.last()
            compose.waitForText(question)
            // The question holds two numbers joined by " + ". For "12 + 30" the answer typed would
            // be 42.
            val (a, b) = Regex("""(\d+) \+ (\d+)""").find(question)!!.destructured
            type("Ответ", (a.toInt() + b.toInt()).toString())
            compose.onNodeWithText("Создать кабинет").performScrollTo().performClick()
            compose.waitForText("Кабинет открыт")
            compose.tabItem(Tab.Home).assertIsSelected()
        }
        val account = stub.cabinetApi.account("+821055556666")!!
        assertEquals("mina@mail.example", account.email)
        assertSame(account, stub.cabinetApi.accountForToken(cabinetPrefs().getString("token", null)))
    }

    @Test fun tabBarSwitchesScreensAndRefusedSessionReturnsToLogin() {
        val account = stub.cabinetApi.addAccount("+821011112222", "pass-1")
        // Logs in through the API, stores the token and opens the VPN tab. The VPN tab's mode card
        // must vanish once Services is selected.
        compose.openCabinet(stub, Tab.Vpn, account).use {
            compose.onNodeWithText("Режим безопасности").assertExists()
            compose.tabItem(Tab.Services).performClick()
            compose.onNodeWithText("Отправить заявку").assertExists()
            compose.onNodeWithText("Режим безопасности").assertDoesNotExist()
        }
        // Ending the sessions in the stub makes the stored token invalid.
        stub.cabinetApi.endSessions(account)
        launchCabinet().use {
            // The next start is refused, so the app returns to login and drops both the token and
            // the cached payload.
            compose.waitForText("Сессия истекла, войдите снова")
            compose.onNodeWithText("Войти").assertExists()
            assertNull(cabinetPrefs().getString("token", null))
            assertNull(cabinetPrefs().getString("cache_payload_v1", null))
        }
    }
}
