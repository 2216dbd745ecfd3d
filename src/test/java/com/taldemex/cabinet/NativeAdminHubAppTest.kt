/*
 * Tests the admin hub screen against a stub panel, covering code sign-in, opening modules,
 * analytics periods and logout. Signing in writes the same token and user record into each of the
 * seven SharedPreferences stores listed in stores, so modules opened from the hub start out signed
 * in. Logout clears the token and user record from every one of them. Each test gets a fresh stub,
 * which is drained afterwards.
 */
package com.taldemex.cabinet

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class NativeAdminHubAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val stub = StubServer().start()
    /**
     * These are the SharedPreferences files that the tests check for the hub token and user_json.
     */
    private val stores = listOf("native_admin_hub", "ru_mobile_admin_api", "native_iptv_admin", "native_clients_vpn", "native_bgw_moderation", "native_clients_users", "native_clients_services")

    @After fun stopStub() = shutDownAndDrain(stub)

    private fun launchHub(): ActivityScenario<ComponentActivity> {
        // Robolectric only launches activities it knows about, so the bare ComponentActivity is
        // registered before launch.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        return ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { NativeAdminHubApp() } }
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun signIn(code: String) {
        // The login screen is expected to have exactly one text field, since onNode fails when
        // more than one node matches.
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        compose.onNodeWithText("Войти").performClick()
    }

    private fun store(name: String) = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test fun codeLoginSeedsEveryModuleStoreAndBadCodeShowsError() {
        launchHub().use {
            // An unknown code shows the server's HTTP 400 message and leaves every store without a
            // token.
            signIn("000000")
            waitForText("HTTP 400: Код не найден или уже использован")
            stores.forEach { assertNull(store(it).getString("token", null)) }

            // issueLoginCode gives a one-time code for olga, and after sign-in the stub maps the
            // stored token back to that login.
            signIn(stub.panel.login.issueLoginCode("olga"))
            waitForText("Статистика")
            val token = store("native_admin_hub").getString("token", null)
            assertEquals("olga", stub.panel.login.loginForToken(token))
            stores.forEach { name ->
                assertEquals(token, store(name).getString("token", null))
                assertEquals("olga", JSONObject(store(name).getString("user_json", "{}")!!).getString("login"))
            }
        }
    }

    @Test fun openingServicesRecordsTheEventAndOpensItSignedIn() {
        val client = stub.service.addClient("Анна Петрова")
        val request = stub.service.addRequest(client, "Ремонт ноутбука", "Не включается")
        launchHub().use {
            signIn(stub.panel.login.issueLoginCode())
            waitForText("Клиенты + услуги")
            compose.onNodeWithText("Клиенты + услуги").performClick()
            // The module's list shows the request seeded before launch, and no access-code prompt
            // appears.
            waitForText("#${request.getInt("id")} Ремонт ноутбука")
            compose.onNodeWithText("Код доступа").assertDoesNotExist()
            // Opening the module records exactly one analytics event, whose source and path both
            // name the services module.
            compose.waitUntil(10_000) { stub.panel.events.isNotEmpty() }
            val event = stub.panel.events.single()
            assertEquals("adminhub:services", event.getString("source_app"))
            assertEquals("/android/adminhub/services", event.getString("path"))

            compose.onNodeWithText("Меню").performClick()
            waitForText("Статистика")
        }
    }

    @Test fun vpnModuleOpensSignedInWithTheHubToken() {
        launchHub().use {
            signIn(stub.panel.login.issueLoginCode("olga"))
            waitForText("Клиенты + VPN")
            compose.onNodeWithText("Клиенты + VPN").performClick()
            // The VPN module loads straight away with the hub token and shows no code prompt.
            waitForText("Обновлено.")
            compose.onNodeWithText("Код входа").assertDoesNotExist()
        }
    }

    @Test fun analyticsSummaryShowsTheServerFiguresForEachPeriod() {
        // Two events are seeded, 10 and 100 days old; opening the statistics screen adds a third
        // one today, which the test waits for.
        listOf(10L, 100L).forEach { days ->
            stub.panel.events += JSONObject().put("host", "site.example").put("visitor_id", "v$days").put("session_id", "s$days")
                .put("received_at", LocalDate.now().minusDays(days).toString())
        }
        launchHub().use {
            signIn(stub.panel.login.issueLoginCode())
            waitForText("Статистика")
            compose.onNodeWithText("Статистика").performClick()
            compose.waitUntil(10_000) { stub.panel.events.size == 3 }
            // The 7-day period counts only today's event and starts at today minus 6, so the range
            // includes today.
            compose.onNodeWithText("7 дней").performClick()
            waitForText("events: 1")
            waitForText("date_from: ${LocalDate.now().minusDays(6)}")
            // All time counts all three events.
            compose.onNodeWithText("Всё время").performClick()
            waitForText("events: 3")
            waitForText("all_time: true")
            // The default period counts 2, today's event and the 10-day-old one, so it reaches
            // back at least 10 days but not as far as 100.
            compose.onNodeWithText("По умолчанию").performClick()
            waitForText("events: 2")
        }
    }

    @Test fun logoutClearsEveryModuleStoreAndReturnsToLogin() {
        launchHub().use {
            signIn(stub.panel.login.issueLoginCode())
            waitForText("Выйти")
            compose.onNodeWithText("Выйти").performClick()
            waitForText("Войти")
            stores.forEach { name ->
                assertNull(store(name).getString("token", null))
                assertNull(store(name).getString("user_json", null))
            }
        }
    }
}
