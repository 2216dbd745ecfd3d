/*
 * Robolectric UI tests of the publications, chat, polls and friends sections. Each test gets a
 * fresh stub server holding the main account. It seeds posts, messages or requests through
 * Spi4kaApi calls made from other sessions, then launches Host, logs in through the login screen
 * and opens the Home tab. Each step is checked by waiting up to ten seconds for the app's messages
 * or texts, and in places by reading state back from the stub or the API.
 */
package com.taldemex.cabinet

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
// A tall phone; at this width Robolectric lays out a text field in a dialog window without looping.
@Config(qualifiers = "w320dp-h1600dp")
class AdScreenTest {
    /**
     * A bare activity showing CabinetApp. open registers it with Robolectric's package manager so
     * that ActivityScenario can start it.
     */
    class Host : ComponentActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContent { CabinetApp() }
        }
    }

    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Created per test instance, so each test starts with a server that holds only the main
     * account.
     */
    private val stub = StubServer().start()
    private val anna = stub.cabinetApi.addAccount("+82101", "secret")
    private var scenario: ActivityScenario<Host>? = null

    @After fun stop() {
        // The activity closes before the stub shuts down and the main looper is drained.
        scenario?.close()
        shutDownAndDrain(stub)
    }

    /** Logs Anna in through the login screen and opens the Home tab. */
    private fun open() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, Host::class.java))
        scenario = ActivityScenario.launch(Host::class.java)
        field("Телефон").performTextReplacement(anna.phone)
        field("Пароль").performTextReplacement("secret")
        compose.onNodeWithText("Войти").performClick()
        // That tab label appears only after login succeeds; the click then selects the tab.
        waitFor("Главная")
        compose.onNodeWithText("Главная").performClick()
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitGone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * index counts matching nodes from zero, and the wait needs index + 1 of them. For example,
     * click("★", 2) waits for three stars and taps the third.
     */
    private fun click(text: String, index: Int = 0) {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().size > index }
        compose.onAllNodesWithText(text)[index].performClick()
    }

    /** A session of another client (another device), by the app's own API client. */
    private fun session(phone: String, firstName: String = "Борис"): String {
        // Adds the account only if the stub lacks it, so repeat calls for one phone log into the
        // same account, each time with a new token. The main account's phone uses its own
        // password.
        if (stub.cabinetApi.account(phone) == null) stub.cabinetApi.addAccount(phone, "pw", firstName = firstName)
        return runBlocking { authTokenFrom(Spi4kaApi.login(phone, if (phone == anna.phone) "secret" else "pw")) }
    }

    private fun publish(token: String, title: String, category: String, description: String = ""): JSONObject = runBlocking {
        // Only the title, category and description vary; every other argument is the same fixed
        // value in all tests.
        Spi4kaApi.createAdPublication(token, title, category, 0, description, "", "", "", "none", "none", "system", "system", "system", "", "", "", "", 100, "none", "", "none", "")
    }

    /**
     * Takes the first item with that title and throws if none has it. It is also applied to
     * publish's reply, whose items array holds the new post.
     */
    private fun id(feed: JSONObject, title: String) = objects(arr(feed, "items")).first { it.optString("title") == title }.getInt("id")

    @Test fun feedFollowsSectionCategorySearchAndPullDown() {
        open()
        // The feed loads empty. Posts published after this point appear only after the pull-down
        // below.
        waitFor("Публикаций пока нет.")
        val boris = session("+82202")
        publish(boris, "Велосипед", "Спорт")
        publish(boris, "Седан", "Авто", "Почти новый")

        // A 400-pixel swipe down from the list's centre triggers the refresh.
        compose.onNodeWithText("Объявления").performTouchInput { swipeDown(startY = centerY, endY = centerY + 400f) }
        waitFor("Седан")
        // isSelectable picks the category chip rather than other nodes carrying the same word.
        compose.onNode(hasText("Авто") and isSelectable()).performClick()
        waitGone("Велосипед")
        compose.onNode(hasText("Все") and isSelectable()).performClick()
        waitFor("Велосипед")
        // The query matches only the second post's description, so the first post drops out.
        field("Поиск").performTextReplacement("новый")
        waitGone("Велосипед")
        compose.onNodeWithText("Седан").assertExists()

        // Switching to the chat section hides the feed's posts.
        compose.onNode(hasText("Чат") and isSelectable()).performClick()
        waitFor("Сообщений пока нет.")
        compose.onNodeWithText("Седан").assertDoesNotExist()
    }

    @Test fun composerCreatesAndEditsPublicationWithSystemFontsWithoutVip() {
        open()
        click("Новая публикация")
        field("Заголовок").performTextReplacement("Холодильник")
        field("Категория").performTextReplacement("Техника")
        click("С засечками")
        click("Опубликовать")
        waitFor("Публикация создана")
        // The serif choice was tapped, yet the stub stores system as the title font for this
        // account without VIP.
        assertEquals("system", stub.cabinetApi.publication("Холодильник")!!.getString("title_font"))

        click("Редактировать")
        field("Заголовок").performTextReplacement("Холодильник LG")
        click("Сохранить")
        waitFor("Публикация обновлена")
        waitFor("Холодильник LG")
        // Editing the title keeps the category set at creation.
        assertEquals("Техника", stub.cabinetApi.publication("Холодильник LG")!!.getString("category"))
    }

    @Test fun ownPostGoesToTopAndBackAndIsDeleted() {
        // Published from the main account's own session before the UI opens, so the feed shows it
        // with the owner's TOP and delete controls.
        publish(session(anna.phone), "Диван", "Мебель")
        open()
        click("В TOP")
        waitFor("Публикация отправлена в TOP")
        compose.onNodeWithText("TOP").assertExists()
        click("Снять с TOP")
        waitFor("Публикация снята с TOP")
        click("Удалить")
        waitFor("Публикация удалена")
        waitFor("Публикаций пока нет.")
    }

    @Test fun anotherAuthorsPostTakesOneRatingReactionRecommendationAndTrust() {
        val boris = session("+82202")
        publish(boris, "Велосипед", "Спорт")
        val scooter = id(publish(boris, "Самокат", "Спорт"), "Самокат")
        open()
        waitFor("Самокат")
        // Rated from another device while this feed still shows the post unrated.
        runBlocking { Spi4kaApi.adRate(session(anna.phone), scooter, 3) }
        // With ten stars per card, index 2 is the third star of the first card, which is the post
        // just rated elsewhere. The server therefore refuses it.
        click("★", 2)
        waitFor("Оценка уже поставлена")
        // Index 16 is the seventh star of the second card, which is why its summary then reads
        // rating 7 from one vote.
        click("★", 10 + 6)
        waitFor("Оценка сохранена")
        waitFor("Оценка 7 (1) · рекомендуют 0, нет 0")

        click("Доверяю")
        waitFor("Доверие автору повышено")
        // Trust and distrust share one reaction per post, so the second choice is refused.
        click("Не доверяю")
        waitFor("Реакция уже сохранена")
        click("Не рекомендую")
        waitFor("Мнение сохранено")
        click("Рекомендую", 1)
        waitFor("Рекомендация сохранена")
        // The first card already holds an opinion, so a second one is refused.
        click("Не рекомендую")
        waitFor("Мнение уже сохранено")

        // Sets the only slider to 80, the value the author line then shows as trust.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(80f) }
        click("Подтвердить доверие")
        waitFor("Доверие подтверждено")
        waitFor("Борис Ким · доверие 80%")
        waitGone("Подтвердить доверие")
    }

    @Test fun friendRequestGoesFromAPostToItsAuthor() {
        val boris = session("+82202")
        publish(boris, "Велосипед", "Спорт")
        open()
        waitFor("Велосипед")
        click("В друзья")
        waitFor("Заявка отправлена")
        val requests = runBlocking { objects(arr(Spi4kaApi.adFriends(boris), "requests")) }
        // The second account holds exactly one pending request, and it comes from the main
        // account.
        assertEquals(anna.id, obj(requests.single(), "client").getInt("id"))
    }

    @Test fun commentsAreAddedAnsweredRatedEditedAndDeleted() {
        publish(session("+82202"), "Велосипед", "Спорт")
        open()
        waitFor("Велосипед")
        click("Комментарии (0)")
        waitFor("Комментариев пока нет.")
        field("Комментарий").performTextReplacement("Какой размер рамы?")
        click("Отправить")
        waitFor("Комментарий добавлен")
        waitFor("Какой размер рамы?")
        click("Нравится 0")
        waitFor("Нравится 1")
        click("Не нравится 0")
        waitFor("Не нравится 1")
        click("Ответить")
        waitFor("Ответ: Анна Ким")
        field("Комментарий").performTextReplacement("И цена?")
        click("Отправить")
        waitFor("И цена?")
        // The counter includes the reply: one comment plus one answer make two.
        waitFor("Комментарии (2)")

        click("Редактировать", 1)
        // The edit field is found by its current text, which is the reply being edited.
        field("И цена?").performTextReplacement("И какая цена?")
        click("Сохранить")
        waitFor("Комментарий обновлён")
        waitFor("И какая цена?")
        click("Удалить")
        waitFor("Комментарий удалён")
        waitFor("Комментариев пока нет.")
    }

    @Test fun chatSendsAndDeletesOnlyOwnMessages() {
        runBlocking { Spi4kaApi.adChatSend(session("+82202"), "Всем привет") }
        open()
        compose.onNode(hasText("Чат") and isSelectable()).performClick()
        waitFor("Всем привет")
        // The other account's message shows no delete control.
        compose.onNodeWithText("удалить").assertDoesNotExist()
        field("Сообщение").performTextReplacement("Привет, Борис")
        click("Отправить")
        // The only delete control belongs to the message just sent.
        click("удалить")
        waitGone("Привет, Борис")
        compose.onNodeWithText("Всем привет").assertExists()
    }

    @Test fun pollIsCreatedVotedOnceAndDeleted() {
        open()
        compose.onNode(hasText("Опросы") and isSelectable()).performClick()
        waitFor("Опросов пока нет.")
        field("Вопрос").performTextReplacement("Где встретимся?")
        // Options go one per line, giving two options here.
        field("Варианты, по одному в строке").performTextReplacement("Сеул\nПусан")
        click("Создать опрос")
        waitFor("Опрос создан")
        click("Сеул")
        waitFor("Голос сохранён")
        click("Пусан")
        // A second vote in the same poll is refused.
        waitFor("Голос уже сохранён")
        click("Удалить опрос")
        waitFor("Опрос удалён")
        waitFor("Опросов пока нет.")
    }

    @Test fun friendRequestsAreAcceptedOrDeletedAndFriendRemoved() {
        runBlocking {
            Spi4kaApi.addAdFriend(session("+82202"), anna.id)
            Spi4kaApi.addAdFriend(session("+82303", "Вера"), anna.id)
        }
        open()
        compose.onNode(hasText("Друзья") and isSelectable()).performClick()
        waitFor("Вера Ким")
        // Index 1 declines the second of the two requests, the one whose name the test then waits
        // to vanish.
        click("Отклонить", 1)
        waitFor("Заявка удалена")
        waitGone("Вера Ким")
        click("Принять")
        waitFor("Друг добавлен")
        waitFor("Написать")
        click("Удалить")
        waitFor("Друг удален")
        waitGone("Борис Ким")
    }

    @Test fun directMessagesAreSentAndOwnDeleted() {
        runBlocking { Spi4kaApi.sendDirectMessage(session("+82202"), anna.id, "Велосипед ещё продаётся?") }
        open()
        compose.onNode(hasText("Друзья") and isSelectable()).performClick()
        waitFor("Велосипед ещё продаётся?")
        click("Велосипед ещё продаётся?")
        field("Сообщение").performTextReplacement("Да, приходите")
        click("Отправить")
        waitFor("удалить")
        // Only the sent reply is deletable; the received message has no delete control.
        compose.onAllNodesWithText("удалить").assertCountEquals(1)
        click("удалить")
        waitFor("Сообщение удалено")
        waitGone("Да, приходите")
    }
}
