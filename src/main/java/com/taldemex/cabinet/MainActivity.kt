/*
 * Hosts the whole app in one activity. It styles a light window, asks for notification permission,
 * and shows the workspace code-web app when workspaceCodeWebConfig returns a config, or the brand
 * app otherwise. It also ties picture-in-picture to playback: leaving the app while playing enters
 * PiP, a flag records that PiP was used, and playback stops when the PiP window is closed or the
 * activity really finishes. Every lifecycle step reports an analytics event.
 */
package com.taldemex.cabinet

import android.Manifest
import android.app.PictureInPictureParams
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.core.view.WindowCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Set when PiP starts and cleared on a resume outside PiP. onStop uses it to tell a closed PiP
     * window from ordinary backgrounding.
     */
    private var enteredPictureInPicture = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NativeAppAnalytics.track(this, "app_open")
        // Window features must be requested before setContent installs the content view.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // Overrides the lines just above. Decor fitting becomes true again and the bars get light
        // colors, so the light window is what the user sees.
        configureLightAdminWindow()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Runtime notification permission exists only from Android 13. Without it the playback
            // service's notification is not shown.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 704)
        }
        setContent {
            // Read on composition. A non-null config switches the whole UI to the workspace app.
            val workspaceConfig = workspaceCodeWebConfig()
            if (workspaceConfig != null) {
                WorkspaceCodeWebApp(workspaceConfig)
            } else {
                ClientyUslugiApp()
            }
        }
    }

    private fun configureLightAdminWindow() {
        // ADJUST_RESIZE shrinks the layout when the keyboard opens, and STATE_HIDDEN keeps the
        // keyboard closed when the window first appears.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        @Suppress("DEPRECATION")
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )
        // A pale gray, used for both the window background and the navigation bar so they blend.
        val adminBg = Color.rgb(243, 246, 248)
        window.setBackgroundDrawable(ColorDrawable(adminBg))
        window.statusBarColor = Color.WHITE
        window.navigationBarColor = adminBg
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val localWorkspaceMode = workspaceCodeWebConfig() != null
        val pipEnabled = getSharedPreferences("gks_cabinet", MODE_PRIVATE)
            .getBoolean("premium_pip_enabled", true)
        // PiP requires three things: the app is not in workspace mode, the user has not turned PiP
        // off (the preference defaults to on), and something is playing. The window uses a 16:9
        // ratio.
        if (!localWorkspaceMode && pipEnabled && IptvPlayback.isPlaying()) {
            enterPictureInPictureMode(
                PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(16, 9))
                    .build()
            )
        }
    }

    override fun onResume() {
        super.onResume()
        NativeAppAnalytics.track(this, "app_resume")
        // Clears the flag only on a full-screen resume. Returning from PiP to full screen
        // therefore resets it, while a resume still in PiP keeps it.
        if (!PlaybackUiState.pipMode) {
            enteredPictureInPicture = false
        }
    }

    override fun onStop() {
        super.onStop()
        NativeAppAnalytics.track(this, "app_stop")
        // After PiP was used, a stop that is neither a configuration change nor still in PiP means
        // the PiP window was dismissed. Playback is then stopped and the task removed so no hidden
        // activity lingers.
        if (enteredPictureInPicture && !isChangingConfigurations && !isInPictureInPictureMode) {
            enteredPictureInPicture = false
            PlaybackUiState.pipMode = false
            IptvPlayback.stop(this)
            finishAndRemoveTask()
        }
    }

    override fun onDestroy() {
        NativeAppAnalytics.track(this, "app_close")
        // Only a real finish in brand mode stops playback. A rotation recreates the activity
        // without interrupting it.
        if (workspaceCodeWebConfig() == null && isFinishing && !isChangingConfigurations) {
            PlaybackUiState.pipMode = false
            IptvPlayback.stop(this)
        }
        super.onDestroy()
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Mirrors PiP state into PlaybackUiState so the UI and onResume can read it.
        PlaybackUiState.pipMode = isInPictureInPictureMode
        if (isInPictureInPictureMode) {
            enteredPictureInPicture = true
        }
    }
}

/**
 * The brand's native app, picked by BuildConfig.BRAND_KEY (the keys of NativeAppAnalytics) and
 * started through its ComposableSingletons lambda.
 */
@Composable
fun ClientyUslugiApp() {
    // Any key not listed falls through to the cabinet app.
    when (BuildConfig.BRAND_KEY) {
        "rumobileadmin" -> ComposableSingletons.ruMobileAdminApp()
        "adminhub" -> ComposableSingletons.nativeAdminHubApp()
        "clientsiptv" -> ComposableSingletons.nativeIptvAdminApp()
        "clientsvpn" -> ComposableSingletons.nativeVpnAdminApp()
        "bgwmoderation" -> ComposableSingletons.nativeBgwModerationApp()
        "clientsusers" -> ComposableSingletons.nativeClientsUsersApp()
        "clientsservices" -> ComposableSingletons.nativeClientsServicesApp()
        "mobicombphones" -> ComposableSingletons.mobicombPhonesApp()
        else -> ComposableSingletons.cabinetApp()
    }
}

/** Today's date in the device time zone, as yyyy-MM-dd. */
internal fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

/** The objects of a JSON array, skipping entries that are not objects. */
internal fun objects(array: JSONArray): List<JSONObject> = (0 until array.length()).mapNotNull { array.optJSONObject(it) }
