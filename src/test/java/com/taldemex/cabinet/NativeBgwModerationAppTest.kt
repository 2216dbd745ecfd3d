/*
 * Tests the moderation screen against a stub panel site holding clients, posts, chat, profiles and
 * categories, on a screen 600dp wide and 3000dp tall. Each test creates Анна and Борис on a fresh
 * site. It then either signs in through the code field or uses openSeeded, which seeds a token the
 * way the hub does so the screen opens signed in. Actions go through click, which waits for the
 * expected change and then for Обновить to be enabled again before the next step. Assertions read
 * the site's stored records to check what the screen actually sent.
 */
package com.taldemex.cabinet

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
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
class NativeBgwModerationAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val stub = StubServer().start()
    private val site = stub.panelSite
    /**
     * Анна is created with a phone number, Борис without one.
     */
    private val anna = site.addClient("Анна", "+70000000001")
    private val boris = site.addClient("Борис")

    @After fun stopStub() = shutDownAndDrain(stub)

    /** The app in a bare activity: the default brand's MainActivity shows the web workspace. */
    private fun open(): ActivityScenario<ComponentActivity> {
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        return ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { NativeBgwModerationApp() } }
    }

    /** As the hub opens the module: a panel login seeded into every module store, then the first load. */
    private fun openSeeded(): ActivityScenario<ComponentActivity> {
        // Signs in through WorkspaceCodeApi with a code issued by the site, then passes the token
        // and user object to HubSession.seedAll before the screen opens.
        val login = runBlocking { WorkspaceCodeApi(context, "bgwmoderation").loginByCode(site.issueLoginCode("moder")) }
        HubSession(context).seedAll(login.getString("access_token"), login.getJSONObject("user"))
        // Waiting for "Обновлено." means the first load has finished before the test acts.
        return open().also { waitUntil { shown("Обновлено.") } }
    }

    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000, condition)
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun enter(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    /** Clicks the [index]th node showing [text], waits for [done], then for the workbench to be free again. */
    private fun click(text: String, index: Int = 0, done: () -> Boolean) {
        compose.onAllNodesWithText(text)[index].performClick()
        waitUntil(done)
        waitUntil { compose.onAllNodes(hasText("Обновить") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Passes when the two instants are less than a minute apart; the actual string serves as the
     * failure message and must parse as an ISO instant.
     */
    private fun assertAbout(expected: Instant, actual: String) =
        assertTrue(actual, Duration.between(expected, Instant.parse(actual)).abs() < Duration.ofMinutes(1))

    @Test fun codeIssuedByPanelSignsInAndRefreshReloads() {
        site.addPost(anna, "Продам велосипед")
        open().use {
            // A code the site never issued is refused with HTTP 400, and no token is stored.
            enter("Код входа", "4321")
            compose.onNodeWithText("Войти").performClick()
            waitUntil { shown("HTTP 400: Код не найден или уже использован") }
            assertNull(BgwApi(context).token)

            enter("Код входа", site.issueLoginCode("moder"))
            compose.onNodeWithText("Войти").performClick()
            waitUntil { shown("Обновлено.") }
            // The stored token belongs to moder, and both that name and the seeded post are shown.
            assertEquals("moder", site.loginForToken(BgwApi(context).token))
            compose.onNodeWithText("moder").assertExists()
            compose.onNodeWithText("Продам велосипед").assertExists()

            // A post added after the first load only appears after Обновить is clicked.
            site.addPost(boris, "Сдам квартиру")
            click("Обновить") { shown("Сдам квартиру") }
        }
    }

    @Test fun hubSeededTokenSkipsLoginAndLogoutReturnsToIt() {
        openSeeded().use {
            compose.onNodeWithText("Войти").assertDoesNotExist()
            compose.onNodeWithText("moder").assertExists()
            compose.onNodeWithText("Выйти").performClick()
            waitUntil { shown("Войти") }
            // Logout clears the BgwApi token.
            assertNull(BgwApi(context).token)
        }
    }

    @Test fun postsFilterByStatusAndQuery() {
        // The bicycle post keeps the default status, while the other two are published.
        site.addPost(anna, "Продам велосипед")
        site.addPost(boris, "Сдам квартиру", "published")
        site.addPost(boris, "Продам диван", "published")
        openSeeded().use {
            // The published filter hides the bicycle post.
            click("Опубликованы") { !shown("Продам велосипед") }
            assertTrue(shown("Сдам квартиру") && shown("Посты обновлены."))
            enter("Поиск постов", "диван")
            // The query narrows the published posts down to the sofa.
            click("Найти посты") { !shown("Сдам квартиру") }
            assertTrue(shown("Продам диван"))
        }
    }

    @Test fun savingPinRatingStatusAndDeletingAPost() {
        val bike = site.addPost(anna, "Продам велосипед")
        openSeeded().use {
            // Each click waits until the site record shows the change: pinned, then rating_boost
            // 1.0, then status published.
            click("Закрепить") { site.record(bike)!!.getBoolean("is_pinned") }
            click("Рейтинг +") { site.record(bike)!!.getDouble("rating_boost") == 1.0 }
            click("Опубликовать") { site.record(bike)!!.getString("status") == "published" }
            // Once the post is pinned, the button offers to unpin it.
            assertTrue(shown("Пост сохранен.") && shown("Открепить"))
            assertTrue(site.record(bike)!!.getBoolean("is_pinned"))

            // Deleting removes the record from the site and the post from the screen.
            click("Удалить пост") { shown("Пост удален.") }
            assertNull(site.record(bike))
            assertTrue(!shown("Продам велосипед"))
        }
    }

    @Test fun chatReloadDeleteAndClear() {
        // Only one message exists at the first load; the other two are added afterwards and appear
        // only after the chat is reloaded.
        val spam = site.addChatMessage(anna, "спам")
        openSeeded().use {
            site.addChatMessage(boris, "привет")
            site.addChatMessage(anna, "ещё спам")
            click("Обновить чат") { shown("Борис: привет") }
            assertTrue(shown("Чат обновлен."))

            // The first Удалить button deletes the first message, the spam sent before the screen
            // opened.
            click("Удалить") { shown("Сообщение удалено.") }
            assertNull(site.record(spam))
            assertTrue(!shown("Анна: спам"))

            // Clearing hides the two remaining messages.
            click("Очистить чат") { shown("Скрыто сообщений: 2.") }
            assertTrue(!shown("Борис: привет") && !shown("Анна: ещё спам"))
        }
    }

    @Test fun sanctionsDateTheAuthorsBanAndMute() {
        site.addChatMessage(anna, "спам")
        openSeeded().use {
            // Анна is clicked before the sanction buttons, and the sanctions are then checked on
            // her profile record.
            compose.onNodeWithText("Анна").performClick()
            // now is taken before the sanctions are applied, which the one-minute tolerance
            // covers.
            val now = Instant.now()
            click("Бан 7 дн.") { shown("Автор заблокирован.") }
            click("Мьют 1 дн.") { shown("Автор замьючен.") }
            val profile = site.record(anna)!!
            assertAbout(now.plus(Duration.ofDays(7)), profile.getString("ad_banned_until"))
            assertAbout(now.plus(Duration.ofDays(1)), profile.getString("ad_muted_until"))
            // The screen shows both end times exactly as the site stored them.
            assertTrue(shown("Бан до: ${profile.getString("ad_banned_until")} · мьют до: ${profile.getString("ad_muted_until")}"))
        }
    }

    @Test fun clientsByQuery() {
        openSeeded().use {
            enter("Поиск клиентов", "бор")
            // Searching for "бор" hides Анна and keeps Борис.
            click("Найти клиентов") { !shown("Анна") }
            assertTrue(shown("Борис") && shown("Клиенты обновлены."))
        }
    }

    @Test fun categoriesRefuseBlankThenCreateMoveAndToggle() {
        openSeeded().use {
            // A blank name is refused, and no category is created on the site.
            click("Создать категорию") { shown("Введите категорию.") }
            assertEquals(emptyList<String>(), site.categoryNames())

            enter("Новая категория", "Электроника")
            click("Создать категорию") { shown("Категория создана.") }
            enter("Новая категория", "Авто")
            // The site keeps categories in the order they were created.
            click("Создать категорию") { site.categoryNames() == listOf("Электроника", "Авто") }

            // The second Выше button moves Авто above Электроника.
            click("Выше", 1) { shown("Категория обновлена.") }
            assertEquals(listOf("Авто", "Электроника"), site.categoryNames())
            // After the move Электроника is second, so the second Выключить button turns it off
            // and it is shown with "(выкл.)".
            click("Выключить", 1) { shown("Электроника (выкл.)") }
        }
    }
}
