/*
 * Drives the clients-and-services Compose app end to end under Robolectric against an in-process
 * stub server, then checks both the rendered texts and the JSON the stub stores. Each test gets a
 * fresh stub seeded with one client and one request, hosts the app in a bare ComponentActivity,
 * and finds nodes by their text. Sign-in happens either before launch, through CsApi with a
 * freshly issued login code, or through the login screen. launchApp then waits for the refresh
 * message so later clicks see loaded data, and the stub is shut down and drained after each test.
 */
package com.taldemex.cabinet

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer

// A tall screen keeps the whole workbench in view, so clicks land without scrolling.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class NativeClientsServicesAppTest {
    /**
     * An empty rule creates no activity of its own and attaches to whatever ActivityScenario
     * launches, so launchApp decides the host and its content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Started when the class is constructed; JUnit builds a new instance for each test, so every
     * test has its own stub and seed data.
     */
    private val stub = StubServer().start()
    /**
     * The tests read these JSON objects again after UI actions and expect them to show what the
     * app saved, as the assertions on laptop after the editor test do.
     */
    private val anna = stub.service.addClient("Анна Петрова", "+70000000001")
    private val laptop = stub.service.addRequest(anna, "Ремонт ноутбука", "Не включается")

    @After fun stopStub() = shutDownAndDrain(stub)

    /**
     * With signedIn the token is stored before launch, so the app opens straight on the workbench.
     * app defaults to the clients-services composable, and the brand test passes a different entry
     * point.
     */
    private fun launchApp(signedIn: Boolean = true, app: @Composable () -> Unit = { NativeClientsServicesApp() }): ActivityScenario<ComponentActivity> {
        if (signedIn) runBlocking { CsApi(context).loginByCode(stub.service.login.issueLoginCode("ivan")) }
        // Registers ComponentActivity with the shadow package manager so ActivityScenario can
        // resolve and launch it.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        return ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent(content = app) }
            .also { if (signedIn) waitForText("Обновлено.") }
    }

    /**
     * Polls for up to 10 s until some node has exactly this text, because the app's network calls
     * finish asynchronously.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Finds the editable node whose label or content equals label. Replacement clears the old
     * value, so an empty string empties the field.
     */
    private fun type(label: String, value: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    /**
     * onNodeWithText fails unless exactly one node matches; texts that appear more than once are
     * handled with onAllNodes instead.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Rebuilds a list row's text from request JSON: id 7 with service "X" gives "#7 X".
     */
    private fun row(request: org.json.JSONObject) = "#${request.getInt("id")} ${request.getString("service")}"

    // MainActivity shows the web workspace for the default brand (clientsservices); its ClientyUslugiApp branch starts this app.
    @Test fun brandSwitchStartsClientsServicesThroughItsLambda() {
        launchApp(signedIn = false) { ClientyUslugiApp() }.use {
            compose.onNodeWithText("Клиенты + услуги").assertExists()
            compose.onNodeWithText("Создайте код входа на сайте и введите его здесь.").assertExists()
        }
    }

    @Test fun loginRefreshAndRequestsByQueryAndStatus() {
        // The second request is marked done on the stub before launch, so it loads with that
        // status.
        val router = stub.service.addRequest(stub.service.addClient("Борис"), "Настройка роутера", "Нет Wi-Fi").put("status", "done")
        launchApp(signedIn = false).use {
            // The login screen's only editable node is the code field.
            compose.onNode(hasSetTextAction()).performTextReplacement(stub.service.login.issueLoginCode("ivan"))
            compose.onNodeWithText("Войти").performClick()
            waitForText("Обновлено.")
            waitForText(row(laptop))
            waitForText(row(router))

            // Added after the first load, so it shows up only once the refresh button reloads the
            // list.
            val camera = stub.service.addRequest(anna, "Установка камеры", "Двор")
            click("Обновить")
            waitForText(row(camera))

            type("Поиск заявок", "роутер")
            click("Найти заявки")
            waitForText("Заявки обновлены.")
            compose.onNodeWithText(row(laptop)).assertDoesNotExist()
            compose.onNodeWithText(row(router)).assertExists()

            // The query is cleared first so that only the status filter decides which rows are
            // left.
            type("Поиск заявок", "")
            click("Новая")
            // Waits for the done request to disappear, which is what the new-status filter must
            // produce; the two new requests stay.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(row(router))).fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText(row(laptop)).assertExists()
            compose.onNodeWithText(row(camera)).assertExists()
        }
    }

    @Test fun savingStatusNoteAndWeeklyReminderStoresItAndArmsTheAlarm() {
        // Three days ahead keeps the reminder in the future, so an alarm is scheduled.
        val date = LocalDate.now().plusDays(3).toString()
        launchApp().use {
            click(row(laptop))
            // The status text matches more than one node; onLast picks the last one in tree order.
            compose.onAllNodes(hasText("В работе")).onLast().performClick()
            type("Заметка оператора", "Позвонить утром")
            type("Напоминание (ГГГГ-ММ-ДД)", date)
            // The screen's only toggleable node; the weekly flag asserted below shows that it is
            // the weekly switch.
            compose.onNode(isToggleable()).performClick()
            click("Сохранить заявку")
            waitForText("Заявка сохранена.")
        }
        assertEquals("in_progress", laptop.getString("status"))
        assertEquals("Позвонить утром", laptop.getString("operator_note"))
        assertEquals(date, laptop.getJSONObject("payload").getString("reminder_date"))
        assertTrue(laptop.getJSONObject("payload").getBoolean("reminder_weekly"))

        // single() also asserts that exactly one alarm is scheduled.
        val alarm = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.single()
        // The alarm is expected at 09:00 on the chosen date, parsed in the default time zone just
        // as the test sets it.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("$date 09:00")!!.time, alarm.triggerAtTime)
        // A weekly reminder repeats every 7 × INTERVAL_DAY.
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.interval)
        // Simulates the alarm firing by calling the receiver with the intent saved in the alarm's
        // PendingIntent.
        CsRequestReminderReceiver().onReceive(context, shadowOf(alarm.operation).savedIntent)
        val notification = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("Ремонт ноутбука", shadowOf(notification).contentText)
    }

    @Test fun replyThenDeleteRequest() {
        launchApp().use {
            click(row(laptop))
            type("Ответ клиенту", "Мастер приедет завтра")
            click("Ответить")
            waitForText("Ответ добавлен.")
            waitForText("ivan: Мастер приедет завтра")
            // The reply is stored as the request's first message.
            assertEquals("Мастер приедет завтра", laptop.getJSONArray("messages").getJSONObject(0).getString("body"))

            click("Удалить")
            waitForText("Заявка удалена.")
            compose.onNodeWithText("Заявка #${laptop.getInt("id")}").assertDoesNotExist()
            // The seeded request was the only one, so the list is empty after deletion.
            assertTrue(stub.service.requests.isEmpty())
        }
    }

    @Test fun clientServiceCreateEditDelete() {
        launchApp().use {
            // No client is picked in the UI; the client_id assertion shows that the new service
            // goes to the seeded client, the only one there is.
            type("Услуга", "Абонентское обслуживание")
            type("Цена в месяц", "990")
            click("Сохранить услугу")
            waitForText("Услуга сохранена.")
            val service = stub.service.services.single()
            assertEquals(anna.getInt("id"), service.getInt("client_id"))
            assertEquals(990, service.getInt("price_monthly"))

            click("Абонентское обслуживание")
            type("Цена в месяц", "1200")
            click("Сохранить услугу")
            // Waits on stub state rather than text, because the save message from the first save
            // is still on screen and would satisfy a text wait at once.
            compose.waitUntil(10_000) { stub.service.services.single().optInt("price_monthly") == 1200 }
            // The same id shows that editing updated the service instead of adding a second one.
            assertEquals(service.getInt("id"), stub.service.services.single().getInt("id"))

            click("Абонентское обслуживание")
            click("Удалить услугу")
            waitForText("Услуга удалена.")
            assertTrue(stub.service.services.isEmpty())
            compose.onNodeWithText("Абонентское обслуживание").assertDoesNotExist()
        }
    }
}
