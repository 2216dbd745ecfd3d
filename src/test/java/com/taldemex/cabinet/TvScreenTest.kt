/*
 * Robolectric tests of the cabinet's TV tab, with the stub server supplying an account, its player
 * settings, its TV channels and each channel's stream routes. openTv launches a host activity that
 * shows CabinetApp, logs in unless a session is kept, waits for the cached payload and selects the
 * TV tab. The tests then check category and channel selection, route choice, retries on failing
 * routes, fullscreen and the sound preset. All of these checks go through the process-wide
 * IptvPlayback player, which is released after every test.
 */
package com.taldemex.cabinet

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Looper
import android.view.WindowInsets
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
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

/** Hosts CabinetApp: the default build's brand shows the web workspace in MainActivity. */
class TvScreenTestActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { CabinetApp() }
    }
}

/**
 * Pins the screen to 360 by 800 dp, so layout and the compared chip positions do not depend on
 * Robolectric's default screen size.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class TvScreenTest {
    // A standard test dispatcher hands each coroutine that resumes to the test thread, as the app's main dispatcher
    // does. With the rule's default one, a reply's IO thread went on to run a frame and lay out views, which Android
    // refuses off the main thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val stub = StubServer().start()
    private val account = stub.cabinetApi.addAccount("+821055556666", "tv-pass")
    /**
     * A getter, so every use asks IptvPlayback for its player at that moment instead of keeping
     * one from construction.
     */
    private val player get() = IptvPlayback.player(context)

    @After fun stop() {
        // The shared player is released first, so no playback is left running when the server
        // shuts down.
        IptvPlayback.release()
        shutDownAndDrain(stub)
    }

    /** Starts the cabinet, logs in through the login screen unless the session is kept, and opens the TV tab. */
    private fun openTv(): ActivityScenario<TvScreenTestActivity> {
        // Makes the test activity known to the shadow package manager so ActivityScenario can
        // resolve it; adding it again is a no-op.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, TvScreenTestActivity::class.java))
        val scenario = ActivityScenario.launch(TvScreenTestActivity::class.java)
        compose.waitForIdle()
        // The login form shows only when no session is kept; on a relaunch within the same test
        // the session survives and this branch is skipped.
        if (compose.onAllNodes(hasText("Войти")).fetchSemanticsNodes().isNotEmpty()) {
            compose.onNode(hasSetTextAction() and hasText("Телефон")).performTextReplacement(account.phone)
            compose.onNode(hasSetTextAction() and hasText("Пароль")).performTextReplacement(account.password)
            compose.onNodeWithText("Войти").performClick()
        }
        // The cabinet writing its payload cache to preferences marks that the first data load
        // finished, so the tab bar is ready.
        compose.waitUntil(10_000) { context.getSharedPreferences("gks_cabinet", Context.MODE_PRIVATE).contains("cache_payload_v1") }
        // isSelectable limits the match to the tab item carrying the label.
        compose.onNode(isSelectable() and hasText(Tab.Tv.label)).performClick()
        return scenario
    }

    private fun waitForText(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * IptvPlayback.currentUrl is the app's own record of what it opened; assertAskedToPlay
     * separately checks what the player received.
     */
    private fun waitForPlayback(url: String) = compose.waitUntil(10_000) { IptvPlayback.currentUrl() == url }

    private fun assertAskedToPlay(url: String) {
        // Compares the URI of the player's current media item and requires playWhenReady, meaning
        // playback was requested and not just prepared.
        assertEquals(url, player.currentMediaItem?.localConfiguration?.uri.toString())
        assertTrue(player.playWhenReady)
    }

    @Test fun categoryChipSelectsFirstPlayableChannelAndSelectionIsKeptAcrossRestart() {
        // Settings hide the "Скрытые" category and put "Кино" first in the order, although
        // "Новости" is added before it.
        account.playerSettings = JSONObject().put("hidden_categories", JSONArray().put("Скрытые")).put("category_order", JSONArray().put("Кино"))
        stub.cabinetApi.addTvChannel(account, "Новости", "Новости 24", "direct")
        // Added with no routes and ahead of the playable film channel, so choosing the category
        // has to skip it.
        stub.cabinetApi.addTvChannel(account, "Кино", "Анонс без потока")
        val film = stub.cabinetApi.addTvChannel(account, "Кино", "Кино HD", "direct").single()
        stub.cabinetApi.addTvChannel(account, "Скрытые", "Закрытый", "direct")
        openTv().use {
            waitForText("Кино")
            compose.onNodeWithText("Скрытые").assertDoesNotExist()
            // Left edges of the chips: category_order must place Кино to the left of Новости.
            assertTrue(compose.onNodeWithText("Кино").fetchSemanticsNode().boundsInRoot.left < compose.onNodeWithText("Новости").fetchSemanticsNode().boundsInRoot.left)
            compose.onNodeWithText("Кино").performClick()
            compose.onNode(hasText("Кино HD") and isSelected()).assertExists()
            waitForPlayback(film.url)
            assertAskedToPlay(film.url)
        }
        // After the scenario closes, currentUrl is empty, so the second launch has to restore the
        // channel rather than find it still playing.
        assertEquals("", IptvPlayback.currentUrl())

        openTv().use {
            // The category and channel chosen before the restart come back selected.
            compose.onNode(hasText("Кино") and isSelected()).assertExists()
            compose.onNode(hasText("Кино HD") and isSelected()).assertExists()
            waitForPlayback(film.url)
            assertAskedToPlay(film.url)
        }
    }

    @Test fun channelRowOpensChannelOnRouteOfPlayersRouteModeInSharedPlayer() {
        // The route mode names vpn_proxy, so the channel's vpn_proxy route is expected to open
        // instead of its direct one.
        account.playerRouteMode = "vpn_proxy:tv_stable"
        // One channel with two routes, returned in the order given.
        val (direct, proxy) = stub.cabinetApi.addTvChannel(account, "Новости", "Новости 24", "direct", "vpn_proxy")
        openTv().use {
            waitForText("Новости 24")
            compose.onNodeWithText("Новости 24").performClick()
            waitForText("Канал открыт")
            waitForPlayback(proxy.url)
            assertAskedToPlay(proxy.url)
            compose.waitUntil(10_000) { proxy.requests > 0 }
            // Only the proxy route's server saw requests; the direct route got none.
            assertEquals(0, direct.requests)
        }
    }

    @Test fun failingRouteMovesToNextOneThenReloadsUpToTheLimit() {
        val routes = stub.cabinetApi.addTvChannel(account, "Новости", "Новости 24", "direct", "vpn_proxy")
        // Both routes fail, so the app has to switch routes and then reload.
        routes.forEach { it.state = "broken" }
        openTv().use {
            waitForText("Новости 24")
            compose.onNodeWithText("Новости 24").performClick()
            // The player's own thread runs on the looper's clock: it moves on while the test idles the looper.
            compose.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                compose.onAllNodes(hasText("Поток отвечает нестабильно, повторяю загрузку")).fetchSemanticsNodes().isNotEmpty()
            }
            // After the first route fails, playback has moved to the second route, the vpn_proxy
            // one.
            assertEquals(routes[1].url, IptvPlayback.currentUrl())
            compose.onNodeWithText("Пробую другой маршрут этого канала").assertExists()

            // The route stops answering at all: reloads get no error back, so only the retry limit ends them.
            routes[1].state = "down"
            // Counts every transition to a non-null media item, meaning each load the player is
            // asked to make.
            var loads = 0
            player.addListener(object : Player.Listener {
                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) { if (mediaItem != null) loads++ }
            })
            // With the clock stepped by hand, the reload schedule can be checked to the second.
            compose.mainClock.autoAdvance = false
            // No reload happens within 2 s, and the first one comes by 3 s.
            compose.mainClock.advanceTimeBy(2_000)
            assertEquals(0, loads)
            compose.mainClock.advanceTimeBy(1_000)
            assertEquals(1, loads)
            // Seventeen steps of 8 s each bring one load apiece, taking the count from 1 to 18.
            repeat(17) { compose.mainClock.advanceTimeBy(8_000) }
            assertEquals(18, loads)
            // A further 60 s adds no load, so reloads stop at 18.
            compose.mainClock.advanceTimeBy(60_000)
            assertEquals(18, loads)
            compose.mainClock.autoAdvance = true
            // Once reloads end, the screen shows the reload message.
            waitForText("Повторная загрузка этого канала")
        }
    }

    @Test fun fullscreenGoesImmersiveLandscapeAndBackAndSoundPresetIsSavedWithOtherSettings() {
        // show_category_bar is set beforehand so the test can check that saving the preset keeps
        // the other settings.
        account.playerSettings = JSONObject().put("show_category_bar", true)
        stub.cabinetApi.addTvChannel(account, "Новости", "Новости 24", "direct")
        // Mask of the status and navigation bars, used to read only those bits of the requested
        // visible insets.
        val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
        openTv().use { scenario ->
            waitForText("Новости 24")
            compose.onNodeWithText("Новости 24").performClick()
            compose.onNodeWithText("Во весь экран").performClick()
            compose.waitForIdle()
            scenario.onActivity { activity ->
                assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
                // Zero after masking means neither bar is requested visible, that is, the window
                // is immersive.
                assertEquals(0, activity.window.insetsController!!.requestedVisibleTypes and bars)
            }
            compose.onNodeWithText("Свернуть").performClick()
            compose.waitForIdle()
            scenario.onActivity { activity ->
                assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
                // After leaving fullscreen, both bars are requested visible again.
                assertEquals(bars, activity.window.insetsController!!.requestedVisibleTypes and bars)
            }

            compose.onNodeWithText("Бас").performClick()
            waitForText("Настройки плеера сохранены")
            assertEquals("bass", account.playerSettings.getString("audio_preset"))
            assertTrue(account.playerSettings.getBoolean("show_category_bar"))
            compose.onNode(hasText("Бас") and isSelected()).assertExists()

            // Sessions end on the server, so the next settings save is refused.
            stub.cabinetApi.endSessions(account)
            compose.onNodeWithText("Тихий").performClick()
            waitForText("Сессия истекла, войдите снова")
            // The refused change leaves the stored preset and the selected chip at Бас.
            assertEquals("bass", account.playerSettings.getString("audio_preset"))
            compose.onNode(hasText("Бас") and isSelected()).assertExists()
        }
    }

    @Test fun lightLayoutOnLowRamDeviceOpensChannelOfChosenCategory() {
        // Makes the device report low RAM, under which the tab uses its light layout; there a
        // channel is opened by tapping its category and then its row.
        shadowOf(context.getSystemService(ActivityManager::class.java)).setIsLowRamDevice(true)
        stub.cabinetApi.addTvChannel(account, "Новости", "Новости 24", "direct")
        val film = stub.cabinetApi.addTvChannel(account, "Кино", "Кино HD", "direct").single()
        openTv().use {
            waitForText("Кино")
            compose.onNodeWithText("Кино").performClick()
            compose.onNodeWithText("Кино HD").performClick()
            waitForText("Канал открыт")
            compose.onNode(hasText("Кино HD") and isSelected()).assertExists()
            waitForPlayback(film.url)
            assertAskedToPlay(film.url)
        }
    }
}
