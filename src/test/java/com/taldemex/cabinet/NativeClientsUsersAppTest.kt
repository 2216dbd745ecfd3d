/*
 * Exercises the clients-and-users admin app under Robolectric against the stub's cabinet API, with
 * two accounts seeded for each test. open hosts the composable in a bare activity. openSeeded
 * first logs a HubSession in with a panel login code, seeds the token and user into the module
 * stores, then launches and waits for the first refresh. click waits for a test-specific condition
 * and then for an enabled refresh node, so the next action starts only after the job ends.
 * Assertions check the screen as well as the stub's account records, which the app's calls change.
 */
package com.taldemex.cabinet

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h3000dp")
class NativeClientsUsersAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val stub = StubServer().start()
    private val cabinet = stub.cabinetApi
    /**
     * The first account's password is later replaced by reset and bulk commands, and the tests
     * read it back from this object.
     */
    private val anna = cabinet.addAccount("+70000000001", "old-pass", firstName = "Анна", lastName = "Петрова")
    private val boris = cabinet.addAccount("+70000000002", "pass", firstName = "Борис", lastName = "Орлов")

    @After fun stopStub() = shutDownAndDrain(stub)

    /** The app in a bare activity: the default brand's MainActivity shows the web workspace. */
    private fun open(): ActivityScenario<ComponentActivity> {
        // Registers the bare activity so ActivityScenario can resolve it.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        return ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { NativeClientsUsersApp() } }
    }

    /** As the hub opens the module: the hub's login seeded into every module store, then the first load. */
    private fun openSeeded(): ActivityScenario<ComponentActivity> {
        val hub = HubSession(context)
        // runBlocking because the login call suspends; the code is issued by the stub's panel site
        // for an admin login.
        val login = runBlocking { hub.loginByCode(stub.panelSite.issueLoginCode("admin")) }
        // Puts the returned token and user into every module store, so the app opens signed in
        // without the login screen.
        hub.seedAll(login.getString("access_token"), login.getJSONObject("user"))
        return open().also { waitUntil { shown("Обновлено.") } }
    }

    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000, condition)
    /**
     * True when at least one node has exactly this text; waits use it both to see results and,
     * negated, to see rows disappear.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * The label must match exactly one node, otherwise onNodeWithText fails.
     */
    private fun enter(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    /** Clicks the [index]th node showing [text], waits for [done], then for the workbench to be free again. */
    private fun click(text: String, index: Int = 0, done: () -> Boolean) {
        compose.onAllNodesWithText(text)[index].performClick()
        waitUntil(done)
        // Free is taken to mean that some node with the refresh text is enabled.
        waitUntil { compose.onAllNodes(hasText("Обновить") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Clicks the toggleable whose parent holds the client's name, which is that row's selection
     * box.
     */
    private fun check(name: String) = compose.onNode(isToggleable() and hasParent(hasText(name))).performClick()

    @Test fun codeLoginOpensWorkbenchUnknownCodeFailsAndLogoutReturns() {
        open().use {
            enter("Код доступа", "4321")
            compose.onNodeWithText("Войти").performClick()
            // The server's error is shown with its HTTP status, and the failed login stores no
            // token.
            waitUntil { shown("HTTP 400: Код не найден или уже использован") }
            assertNull(CuApi(context).token)

            enter("Код доступа", stub.panelSite.issueLoginCode("admin"))
            compose.onNodeWithText("Войти").performClick()
            waitUntil { shown("Обновлено.") }
            // The stub maps the stored token back to the login that earned it.
            assertEquals("admin", stub.panelSite.loginForToken(CuApi(context).token))
            assertTrue(shown("Анна Петрова") && shown("Борис Орлов") && shown("admin"))

            compose.onNodeWithText("Выйти").performClick()
            waitUntil { shown("Войти") }
            assertNull(CuApi(context).token)
        }
    }

    @Test fun refreshAndClientsByQueryBaseAndStatus() {
        // Set before launch so the first load already carries the registration source used by the
        // base filter.
        cabinet.profile(boris).put("registration_source", "bot")
        openSeeded().use {
            compose.onNodeWithText("Войти").assertDoesNotExist()
            // Created after the first load, with a blocked status, so only a refresh shows it.
            val vera = cabinet.addAccount("+70000000003", "pass", firstName = "Вера", lastName = "Лис")
            cabinet.profile(vera).put("status", "blocked")
            click("Обновить") { shown("Вера Лис") }

            // The test expects a lowercase query to match the first account's capitalized last
            // name.
            enter("Поиск клиентов", "петров")
            click("Найти клиентов") { !shown("Борис Орлов") }
            assertTrue(shown("Анна Петрова") && !shown("Вера Лис") && shown("Клиенты обновлены."))

            enter("Поиск клиентов", "")
            enter("База регистрации", "bot")
            // The base filter leaves only the account marked with that source.
            click("Найти клиентов") { !shown("Анна Петрова") }
            assertTrue(shown("Борис Орлов") && !shown("Вера Лис"))

            enter("База регистрации", "")
            enter("Статус клиента", "blocked")
            // The status filter leaves only the blocked account.
            click("Найти клиентов") { shown("Вера Лис") }
            assertTrue(!shown("Анна Петрова") && !shown("Борис Орлов"))
        }
    }

    @Test fun selectingClientLoadsDetailsAndResetsItsPassword() {
        cabinet.addManagedService(anna, "IPTV", "active", "2026-12-31")
        openSeeded().use {
            click("Анна Петрова") { shown("Детали клиента загружены.") }
            // The details header carries the account id, and the managed service line lists name,
            // status and end date.
            assertTrue(shown("Клиент #${anna.id}") && shown("Услуга: IPTV · active · до 2026-12-31") && shown("VPN: millo_vpn"))

            enter("Новый пароль клиента", "fresh-pass")
            click("Сменить пароль клиента") { shown("Пароль клиента изменен.") }
            assertEquals("fresh-pass", anna.password)
        }
    }

    @Test fun deletingClientRemovesItFromServerAndList() {
        openSeeded().use {
            // Targets the delete button inside the second account's row, not any other delete
            // text.
            compose.onNode(hasText("Удалить") and hasParent(hasText("Борис Орлов"))).performClick()
            waitUntil { shown("Клиент удален.") }
            assertTrue(!shown("Борис Орлов") && shown("Анна Петрова"))
            // The stub no longer finds the account by phone.
            assertNull(cabinet.account(boris.phone))
        }
    }

    @Test fun bulkCommandsNeedSelectionAndCountEachClient() {
        openSeeded().use {
            // Running a bulk command with nothing checked only shows a hint.
            click("Бан 7 дн.") { shown("Отметьте клиентов для массовой команды.") }

            check("Анна Петрова")
            check("Борис Орлов")
            // Another admin deletes Boris meanwhile: his command fails and counts as an error.
            runBlocking { CuApi(context).deleteClient(CuApi(context).token!!, boris.id) }
            // Taken before the command, so the expected ban end is seven days from now, checked to
            // within one minute.
            val now = Instant.now()
            // Opens the confirmation; the command runs only on the confirm click.
            compose.onNodeWithText("Бан 7 дн.").performClick()
            // One account succeeds and the deleted one fails, giving one ok and one error.
            click("Выполнить") { shown("Массовая команда: ok 1, ошибок 1.") }
            val banned = Instant.parse(cabinet.profile(anna).getString("ad_banned_until"))
            assertTrue(Duration.between(now.plus(Duration.ofDays(7)), banned).abs() < Duration.ofMinutes(1))

            enter("Пароль для выбранных", "bulk-pass")
            compose.onNodeWithText("Пароль выбранным").performClick()
            // The confirmation still counts two, because the deleted account stays checked.
            assertTrue(shown("Выполнить «Пароль выбранным» для 2 клиентов?"))
            // Waits on the stub's stored password instead of a message.
            click("Выполнить") { anna.password == "bulk-pass" }
        }
    }

    @Test fun accountsReloadAndSetPassword() {
        // Seeded before launch, so it appears on the first load; the second account is added later
        // and needs the reload button.
        val retail = cabinet.addWorkspaceAccount("retail", "old")
        openSeeded().use {
            assertTrue(shown("retail"))
            cabinet.addWorkspaceAccount("corp", "old")
            click("Обновить аккаунты") { shown("corp") }
            assertTrue(shown("Аккаунты обновлены."))

            enter("Новый пароль аккаунта", "new-secret")
            click("Задать пароль") { shown("Пароль аккаунта изменен.") }
            // The new password lands on the first account listed, with no explicit choice made in
            // this test.
            assertEquals("new-secret", retail.password)
        }
    }
}
