/*
 * Robolectric tests of the Finances tab. The stub account's financeConsent flag decides which part
 * loads: with consent, the server-backed forms; without it, a local ledger behind a PIN. Each test
 * logs in through the UI in a plain ComponentActivity given CabinetApp, then drives the forms.
 * Server-side tests check the stub account's entries, categories, goals, channels or NFC token;
 * local-ledger tests mostly check the screen. Links shared through ShoppingWishShare, before or
 * during a session, become wishes.
 */
package com.taldemex.cabinet

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2400dp")
class CalculatorScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val stub = StubServer().start()
    /**
     * One account per test instance; its password is the one login types below.
     */
    private val account = stub.cabinetApi.addAccount("+821011112222", "secret")

    private var scenario: ActivityScenario<ComponentActivity>? = null

    @After fun stop() {
        scenario?.close()
        shutDownAndDrain(stub)
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun type(label: String, text: String) = field(label).performTextReplacement(text)

    /**
     * Unlike a wait-first click, this throws if fewer than index + 1 nodes carry the text right
     * now.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performClick()

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun waitFor(text: String) = waitFor(hasText(text))

    /** Hosts the cabinet and logs in as [account] through its login screen. */
    private fun login() {
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        // The plain ComponentActivity gets CabinetApp as its content once started, so no separate
        // host class is needed.
        scenario = ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { CabinetApp() } }
        type("Телефон", account.phone)
        type("Пароль", "secret")
        click("Войти")
    }

    private fun openFinances() {
        login()
        waitFor("Финансы")
        click("Финансы")
    }

    /** Opens the local ledger with [pin] once the owner is known (the me payload loaded). */
    private fun unlock(pin: String) {
        compose.waitUntil(10_000) { cabinetPrefs().contains("cache_payload_v1") }
        type("PIN", pin)
        // The open button is tapped only once it reports enabled.
        waitFor(hasText("Открыть") and isEnabled())
        click("Открыть")
    }

    private fun openServerPart() {
        // Set before login so the first load already sees consent and shows the server part. Its
        // share button appearing marks that part as ready.
        account.financeConsent = true
        openFinances()
        waitFor("Поделиться календарём")
    }

    private fun share(url: String) = ShoppingWishShare.saveFromIntent(
        context,
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url),
    )

    @Test fun expenseAndIncomeSavedThenEntryEditedAndDeleted() {
        openServerPart()
        type("Сумма, ₩", "12000")
        type("Заметка", "Обед")
        type("Дата", "2024-03-01")
        click("Сохранить")
        waitFor("Расход сохранен")
        // After saving, the amount is cleared and the date resets to today.
        field("Сумма, ₩").assert(!hasText("12000"))
        field("Дата").assert(hasText(today()))

        click("Доход")
        type("Сумма, ₩", "5000")
        type("Заметка", "Зарплата")
        click("Сохранить")
        waitFor("Доход сохранен")
        waitFor("+5000 ₩")
        // The stub stores the expense as a positive amount and the income as a negative one.
        assertEquals(listOf(12000, -5000), account.entries.map { it.getInt("amount_krw") })
        assertEquals("2024-03-01", account.entries[0].getString("spent_on"))

        click("Редактировать")
        waitFor("Операция открыта для редактирования")
        field("Сумма, ₩").assert(hasText("12000"))
        type("Сумма, ₩", "15000")
        click("Применить")
        waitFor("Изменения применены")
        assertEquals(listOf(15000, -5000), account.entries.map { it.getInt("amount_krw") })

        // Index 1 is the second delete control. It removes the income and leaves the entry noted
        // Обед.
        click("Удалить", 1)
        waitFor("Операция удалена")
        assertEquals(listOf("Обед"), account.entries.map { it.getString("note") })
    }

    @Test fun categoryCreatedSelectedForEntryThenDeletedLeavingEntryWithout() {
        openServerPart()
        type("Категория", "Еда")
        click("Создать категорию")
        waitFor("Категория создана")
        // Waits for the new category chip, then selects it for the next entry.
        waitFor(hasText("Еда") and isSelectable())
        compose.onNode(hasText("Еда") and isSelectable()).performClick().assertIsSelected()
        type("Сумма, ₩", "9000")
        click("Сохранить")
        waitFor("Расход сохранен")
        val categoryId = account.categories.single().getInt("id")
        assertEquals(categoryId, account.entries.single().getInt("category_id"))

        click("Удалить категорию")
        waitFor("Категория удалена, суммы остались без категории")
        // Deleting the category strips category_id from the entry, while the entry itself stays.
        assertFalse(account.entries.single().has("category_id"))
        type("Сумма, ₩", "3000")
        click("Сохранить")
        compose.waitUntil(10_000) { account.entries.size == 2 }
        // Entries saved afterwards carry no category either.
        assertFalse(account.entries[1].has("category_id"))
    }

    @Test fun goalAndWishCreatedAndGoalToppedUp() {
        openServerPart()
        type("Цель или желание", "Отпуск")
        type("Сумма цели, ₩", "500000")
        click("Создать цель")
        waitFor("Цель создана")
        type("Цель или желание", "Велосипед")
        click("Создать желание")
        waitFor("Желание создано")
        waitFor("+10 000")
        // The top-up lands on the goal: its saved sum becomes 10000 while the wish stays at 0.
        click("+10 000")
        waitFor("Накопление добавлено")
        waitFor("10000 / 500000 ₩")
        assertEquals(listOf("goal", "wish"), account.goals.map { it.getString("goal_type") })
        assertEquals(listOf(10000, 0), account.goals.map { it.getInt("saved_krw") })
    }

    @Test fun calendarSharedWithAnotherAccountAndNfcWaitShowsToken() {
        val other = stub.cabinetApi.addAccount("+821033334444", "other", firstName = "Борис", lastName = "Ли")
        openServerPart()
        type("Телефон или e-mail", "+821099999999")
        click("Поделиться календарём")
        // An unknown phone is reported and shares nothing.
        waitFor("Клиент не найден")
        type("Телефон или e-mail", other.phone)
        click("Поделиться календарём")
        waitFor("Запрос отправлен")
        // The share channel is named after the other account's first and last name.
        assertEquals(listOf("Борис Ли"), account.channels.map { it.getString("name") })

        click("Ждать NFC")
        // Waiting for NFC makes the stub hold a token, which the screen then shows.
        compose.waitUntil(10_000) { account.nfcToken.isNotBlank() }
        waitFor("NFC: ${account.nfcToken}")
    }

    @Test fun financeControlOnThenOffOnlyWithAccountPassword() {
        openFinances()
        click("Включить контроль финансов")
        waitFor("Контроль финансов включён")
        waitFor("Отключить контроль финансов")
        assertTrue(account.financeConsent)
        // An entry added straight into the stub, so the deletion below has history to remove.
        account.entries += JSONObject().put("id", 99).put("amount_krw", 7000)

        click("Отключить контроль финансов")
        type("Пароль", "wrong")
        click("Удалить историю")
        waitFor("Неверный пароль")
        // A wrong password deletes nothing.
        assertEquals(1, account.entries.size)
        type("Пароль", "secret")
        click("Удалить историю")
        waitFor("Финансовая история удалена")
        // With consent gone, the screen falls back to the PIN-locked local ledger.
        waitFor("PIN")
        assertFalse(account.financeConsent)
        assertTrue(account.entries.isEmpty())
    }

    @Test fun localLedgerEntryAddedEditedAndDeletedBehindItsPin() {
        // A seeded channel, which the ledger lists as name · fingerprint.
        account.channels += JSONObject().put("id", "share-9").put("name", "Борис Ли").put("fingerprint", "0A1B2C3D")
        openFinances()
        waitFor("PIN")
        unlock("1234")
        type("Сумма, ₩", "4500")
        type("Заметка", "Кофе")
        click("Сохранить")
        waitFor("Расход сохранен")
        click("Редактировать")
        waitFor("Операция открыта для редактирования")
        type("Сумма, ₩", "5000")
        click("Применить")
        waitFor("Изменения применены")
        waitFor("−5000 ₩")
        compose.onNode(hasText("Борис Ли · 0A1B2C3D")).performClick().assertIsSelected()

        click("Закрыть")
        // Another PIN opens a ledger with no entries, while reopening with 1234 brings the entry
        // back.
        unlock("0000")
        waitFor("Операций пока нет.")
        click("Закрыть")
        unlock("1234")
        waitFor("Кофе")
        click("Удалить")
        waitFor("Операция удалена")
        waitFor("Операций пока нет.")
        // Nothing from the local ledger reached the stub's entries.
        assertTrue(account.entries.isEmpty())
    }

    @Test fun linkSharedBeforeLoginBecomesWishOnceAndNewerWishesComeFirst() {
        share("https://www.coupang.com/vp/products/7312")
        login()
        waitFor("PIN")
        unlock("1234")
        // The link shared before login shows up as a wish once the ledger opens.
        waitFor(hasText("7312", substring = true))

        click("Закрыть")
        share("https://www.coupang.com/vp/products/8844")
        unlock("1234")
        waitFor(hasText("8844", substring = true))
        // The earlier link is not imported a second time when the next share arrives.
        compose.onAllNodes(hasText("7312", substring = true)).assertCountEquals(1)
        val top = { id: String -> compose.onNode(hasText(id, substring = true)).fetchSemanticsNode().boundsInRoot.top }
        // Compares top edges in root coordinates: the newer wish sits higher.
        assertTrue(top("8844") < top("7312"))
    }
}
