package com.taldemex.cabinet

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.CabinetApiBackend
import stubs.StubServer

/** Hosts CabinetApp for the tests: the default build's brand shows the web workspace in MainActivity. */
class CabinetTestActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { CabinetApp() }
    }
}

internal fun cabinetPrefs() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("gks_cabinet", Context.MODE_PRIVATE)

internal fun launchCabinet(): ActivityScenario<CabinetTestActivity> {
    val context = ApplicationProvider.getApplicationContext<Context>()
    // ActivityScenario resolves the activity through the package manager, so the test activity is
    // registered on the shadow first.
    shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, CabinetTestActivity::class.java))
    return ActivityScenario.launch(CabinetTestActivity::class.java)
}

/**
 * Stops [stub] and runs the work that replies still on their way hand to the main looper. Robolectric clears the
 * looper between tests: a coroutine resume cleared there leaves Compose's shared main dispatcher waiting for good,
 * and every later test in the JVM never gets idle.
 */
internal fun shutDownAndDrain(stub: StubServer?) {
    stub?.shutdown()
    // About half a second in all (20 rounds of 25 ms) for late replies to post their work and have
    // it run.
    repeat(20) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(25)
    }
}

/**
 * Substring match, so text embedded in a longer message counts.
 */
internal fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/**
 * Tabs are matched as selectable nodes, so plain text with the same label elsewhere is ignored.
 */
internal fun ComposeTestRule.tabItem(tab: Tab) = onNode(isSelectable() and hasText(tab.label))

/**
 * Logs [account] (one the stub holds) in with the app's own client, stores the token as the login does, starts
 * the cabinet, waits for its first reload and opens [tab].
 */
internal fun ComposeTestRule.openCabinet(
    stub: StubServer,
    tab: Tab,
    account: CabinetApiBackend.Account = stub.cabinetApi.addAccount("+821012345678", "secret-pass"),
): ActivityScenario<CabinetTestActivity> {
    // Logs in through the client directly rather than the UI, so the test starts past the login
    // screen.
    val token = authTokenFrom(runBlocking { Spi4kaApi.login(account.phone, account.password) })
    cabinetPrefs().edit().putString("token", token).commit()
    val scenario = launchCabinet()
    // The cache key appears only after the first reload, which must finish before the tab click.
    waitUntil(10_000) { cabinetPrefs().contains("cache_payload_v1") }
    tabItem(tab).performClick()
    waitForIdle()
    return scenario
}
