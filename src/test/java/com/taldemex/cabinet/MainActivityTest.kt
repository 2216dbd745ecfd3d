/*
 * Runs MainActivity under Robolectric in two ways: against a stub server, checking the analytics
 * events its lifecycle sends, and inside a playing stream, checking when leaving the app switches
 * to picture-in-picture.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun lifecycleEventsReachAnalyticsWithBrandKey() {
        val stub = StubServer().start()
        ActivityScenario.launch(MainActivity::class.java).close()
        val events = stub.appPortal.events
        val deadline = System.currentTimeMillis() + 10_000
        // Events reach the stub asynchronously, so the test polls every 50 ms for up to ten
        // seconds until four have arrived, then drains the stub before asserting.
        while (events.size < 4 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        shutDownAndDrain(stub)

        assertEquals(setOf("app_open", "app_resume", "app_stop", "app_close"), events.map { it.getString("event_type") }.toSet())
        events.forEach { event ->
            assertEquals("android:${BuildConfig.BRAND_KEY}", event.getString("source_app"))
            assertEquals(BuildConfig.BRAND_KEY, event.getJSONObject("payload").getString("brand_key"))
        }
        // Joining session_id and visitor_id into one string and counting the distinct results
        // shows that all four events share one session and one visitor.
        assertEquals(1, events.map { it.getString("session_id") + it.getString("visitor_id") }.toSet().size)
    }

    @Test fun leavingWhilePlayingEntersPictureInPictureOnlyOutsideWorkspaceWithPreferenceOn() { PlayingStream().use { stream ->
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val prefs = context.getSharedPreferences("gks_cabinet", Context.MODE_PRIVATE)
        // leave() fires the user-leaving callback and returns whether the activity is now in
        // picture-in-picture mode.
        fun leave() = activity.userLeaving().get().isInPictureInPictureMode

        prefs.edit().putBoolean("premium_pip_enabled", false).commit()
        // With the preference set to false, leaving during playback stays out of
        // picture-in-picture.
        assertFalse(stream.play(context) { leave() })

        prefs.edit().remove("premium_pip_enabled").commit()
        IptvPlayback.pause()
        // With the preference removed but playback paused, leaving also stays out.
        assertFalse(leave())

        // With the preference removed and a stream playing, picture-in-picture is expected exactly
        // when workspaceCodeWebConfig() returns null.
        assertEquals(workspaceCodeWebConfig() == null, stream.play(context) { leave() })
        activity.pause().stop().destroy()
    } }
}
