/*
 * Wraps the shared IptvPlayback player in a media3 MediaSession and keeps a foreground
 * notification with play/pause, mute and close buttons. Each button sends a PendingIntent back to
 * this same service, so every tap arrives in onStartCommand. There the action is applied to
 * IptvPlayback and the notification is rebuilt to show the new playing and muted state. The
 * session is created in onCreate and released in onDestroy. Closing from the notification stops
 * the player, and removing the task or destroying the service releases it.
 */
package com.taldemex.cabinet

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class IptvPlaybackService : MediaSessionService() {
    /**
     * Built in onCreate and returned to every controller by onGetSession. It is null before
     * onCreate and after onDestroy.
     */
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        session = MediaSession.Builder(this, IptvPlayback.player(this)).build()
        // onCreate runs before the first onStartCommand, so the channel exists before
        // showNotification first calls startForeground with CHANNEL_ID.
        ensureChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            // Returns early so the notification is not posted again after stopForeground has
            // removed it.
            ACTION_STOP -> {
                IptvPlayback.stop()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            // Reads the current state, so the same button alternates between pausing and playing.
            ACTION_TOGGLE -> if (IptvPlayback.isPlaying()) IptvPlayback.pause(this) else IptvPlayback.play(this)
            ACTION_MUTE -> IptvPlayback.toggleMute(this)
        }
        // Any other or missing action, including ACTION_REFRESH, only redraws the notification.
        showNotification()
        return START_NOT_STICKY
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    /**
     * Swiping the app away releases the player and ends the service instead of leaving playback
     * running without a task.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        IptvPlayback.release()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        session?.release()
        session = null
        IptvPlayback.release()
        super.onDestroy()
    }

    private fun showNotification() {
        // Read after the action above ran, so the button offers the next step. For example, while
        // playing it shows "Pause" with the pause icon.
        val playPause = if (IptvPlayback.isPlaying()) "Pause" else "Play"
        val playPauseIcon = if (IptvPlayback.isPlaying()) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        val mute = if (IptvPlayback.isMuted()) "Sound" else "Mute"
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("Клиенты Услуги")
            .setContentText("Premium playback")
            .setOngoing(IptvPlayback.isPlaying())
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(playPauseIcon, playPause, serviceIntent(ACTION_TOGGLE, 11))
            .addAction(android.R.drawable.ic_lock_silent_mode, mute, serviceIntent(ACTION_MUTE, 12))
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Close", serviceIntent(ACTION_STOP, 13))
            .build()
        // Called on every redraw. Reusing NOTIFICATION_ID replaces the existing notification
        // rather than adding another.
        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Each button passes its own request code (11, 12, 13) and action. FLAG_IMMUTABLE stops the
     * intent from being altered, and FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent.
     */
    private fun serviceIntent(action: String, requestCode: Int): PendingIntent {
        val intent = Intent(this, IptvPlaybackService::class.java).setAction(action)
        return PendingIntent.getService(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Creating a channel whose ID already exists leaves a single channel, so repeating this on
     * every onCreate is fine. IMPORTANCE_LOW posts without sound.
     */
    private fun ensureChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Клиенты Услуги playback", NotificationManager.IMPORTANCE_LOW)
        )
    }

    companion object {
        const val ACTION_REFRESH = "com.taldemex.cabinet.playback.REFRESH"
        const val ACTION_TOGGLE = "com.taldemex.cabinet.playback.TOGGLE"
        const val ACTION_MUTE = "com.taldemex.cabinet.playback.MUTE"
        const val ACTION_STOP = "com.taldemex.cabinet.playback.STOP"
        private const val CHANNEL_ID = "spi4ka_playback"
        private const val NOTIFICATION_ID = 44
    }
}
