/*
 * Checks that the playback service's start commands act on the player that IptvPlayback shares,
 * using a PlayingStream that is closed when the test ends. Each command goes to the same service
 * instance. After each command the test reads the action titles back from the last foreground
 * notification, so every check sees the notification the service posted most recently.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IptvPlaybackServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun notificationControlsActOnTheSharedPlayer() = PlayingStream().use { stream ->
        val player = IptvPlayback.player(context)
        val controller = Robolectric.buildService(IptvPlaybackService::class.java).create()
        val service = shadowOf(controller.get())
        // Each command is a new intent that carries only an action, delivered through startCommand
        // to the one service instance built above.
        fun command(action: String) = controller.withIntent(Intent(context, IptvPlaybackService::class.java).setAction(action)).startCommand(0, 1)
        fun actions() = service.lastForegroundNotification.actions.map { it.title.toString() }

        // The first toggle is sent inside stream.play and is expected to pause, so playWhenReady
        // becomes false and the first action reads "Play".
        stream.play(context) { command(IptvPlaybackService.ACTION_TOGGLE) }
        assertFalse(player.playWhenReady)
        assertEquals(listOf("Play", "Mute", "Close"), actions())
        assertEquals(44, service.lastForegroundNotificationId)
        assertEquals("spi4ka_playback", service.lastForegroundNotification.channelId)

        command(IptvPlaybackService.ACTION_TOGGLE)
        assertTrue(player.playWhenReady)

        command(IptvPlaybackService.ACTION_MUTE)
        assertTrue(IptvPlayback.isMuted())
        assertEquals(0f, player.volume)
        // Muting sets the volume to 0 and relabels the second action "Sound"; a second mute
        // command brings the volume back to 1.
        assertEquals("Sound", actions()[1])
        command(IptvPlaybackService.ACTION_MUTE)
        assertEquals(1f, player.volume)

        // Stop is expected to clear the URL and every media item, to leave the foreground and to
        // stop the service itself.
        command(IptvPlaybackService.ACTION_STOP)
        assertEquals("", IptvPlayback.currentUrl())
        assertEquals(0, player.mediaItemCount)
        assertTrue(service.isStoppedBySelf)
        assertTrue(service.isForegroundStopped)
    }
}
