package com.taldemex.cabinet

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The TV player on IptvPlayback's shared ExoPlayer. It plays the channel's routes in turn ([url], then
 * [fallbackUrl] and [routeUrls]) when one fails, then reloads the last one (the listener's retries); it shows
 * the retry status and the audio badge, switches to fullscreen (immersive, landscape) and saves the sound
 * preset in the player settings.
 */
@Composable
internal fun IptvVideo2(
    token: String,
    settings: JSONObject,
    url: String,
    fallbackUrl: String,
    routeUrls: List<String>,
    channelName: String,
    autoplay: Boolean,
    onMessage: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One shared player from IptvPlayback, remembered so recompositions keep the same instance.
    val exo = remember { IptvPlayback.player(context) }
    // Routes are kept in try order with blanks dropped and duplicates removed. For example, url
    // "a", fallback "" and routes ["a", "b"] give ["a", "b"].
    val routeList = remember(url, fallbackUrl, routeUrls) { (listOf(url, fallbackUrl) + routeUrls).filter { it.isNotBlank() }.distinct() }
    // Keyed on routeList, so a new route set restarts at the first route and clears this state.
    val activeRouteIndex = remember(routeList) { mutableIntStateOf(0) }
    // An empty routeList leaves the active URL blank, and the listener then ignores player errors.
    val activeUrl = remember(routeList) { mutableStateOf(routeList.firstOrNull().orEmpty()) }
    val lastErrorUrl = remember(routeList) { mutableStateOf("") }
    val retryingUrl = remember(routeList) { mutableStateOf("") }
    val retryStatus = remember(routeList) { mutableStateOf("") }
    val audioBadge = remember(routeList) { mutableStateOf("") }
    // Starts from the shared player's current state, which may already be playing.
    val playbackState = remember { mutableIntStateOf(exo.playbackState) }
    val fullscreen = remember { mutableStateOf(false) }
    val playerSettings = remember(settings) { mutableStateOf(settings) }
    // Rebuilt when the routes or the channel name change. The listener effect below then swaps it
    // on the player.
    val listener = remember(routeList, channelName) {
        IptvVideo2PlayerListener(
            scope, activeUrl, lastErrorUrl, routeList, onMessage, activeRouteIndex, retryingUrl, retryStatus, exo, context,
            playbackState, channelName, audioBadge,
        )
    }
    // Stops the shared player when this screen leaves, except in picture-in-picture.
    DisposableEffect(Unit) { IptvVideo2StopPlaybackDispose(context) }
    // Keyed on the listener, so the old one is removed before the new one is added.
    DisposableEffect(exo, listener) {
        exo.addListener(listener)
        IptvVideo2RemoveListenerDispose(exo, listener)
    }
    DisposableEffect(Unit) { IptvVideo2RestoreWindowDispose(context) }
    // Route switches take effect here, because a new active URL reloads the player.
    LaunchedEffect(activeUrl.value, autoplay) { IptvPlayback.load(context, activeUrl.value, autoplay) }
    // A missing or blank preset counts as off.
    val preset = playerSettings.value.optString("audio_preset").ifBlank { "off" }
    LaunchedEffect(preset) { IptvPlayback.applyPreset(context, preset) }

    // Updates the screen at once, then takes the server's settings. If the save throws, the
    // previous settings are restored.
    fun persistSettings(next: JSONObject) {
        val previous = playerSettings.value
        playerSettings.value = next
        scope.launch {
            try {
                playerSettings.value = coroutineScope(IptvVideo2SettingsSave(token, next))
                onMessage("Настройки плеера сохранены")
            } catch (e: Exception) {
                playerSettings.value = previous
                onMessage(e.message ?: "Настройки плеера не сохранены")
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(
            (if (fullscreen.value) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                .clip(RoundedCornerShape(if (fullscreen.value) 0.dp else 14.dp))
                .background(Color.Black),
        ) {
            // Re-run each time fullscreen flips. Leaving the screen is handled by the window
            // restore effect.
            DisposableEffect(fullscreen.value) {
                context.setPlayerImmersive(fullscreen.value)
                context.setAppOrientation(
                    if (fullscreen.value) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
                )
                IptvVideo2FullscreenDispose()
            }
            PlayerSurface(exo, Modifier.fillMaxSize())
            TextButton(onClick = { fullscreen.value = !fullscreen.value }, modifier = Modifier.align(Alignment.TopEnd)) {
                Text(if (fullscreen.value) "Свернуть" else "Во весь экран", color = Color.White, fontSize = 12.sp)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(channelName, Modifier.weight(1f), color = TextMain, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            if (audioBadge.value.isNotBlank()) Text(audioBadge.value, color = Gold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        when {
            // Retry status outranks the buffering text, and with neither nothing is shown.
            retryStatus.value.isNotBlank() -> Text(retryStatus.value, color = Red, fontSize = 12.sp)
            playbackState.intValue == Player.STATE_BUFFERING -> Text("Загрузка потока", color = TextSoft, fontSize = 12.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Звук", color = TextMuted, fontSize = 12.sp)
            listOf("off" to "Обычный", "bass" to "Бас", "quiet" to "Тихий").forEach { (value, label) ->
                Chip(label, preset == value) {
                    // Copies the settings through a string round trip, so the object kept as
                    // previous is not changed. Choosing the current preset does nothing.
                    if (preset != value) persistSettings(JSONObject(playerSettings.value.toString()).put("audio_preset", value))
                }
            }
        }
    }
}

/** The light TV player: plays [url] on the shared player, with no routes or retries. */
@Composable
internal fun IptvVideo(url: String, autoplay: Boolean) {
    val context = LocalContext.current
    val exo = remember { IptvPlayback.player(context) }
    DisposableEffect(Unit) { IptvVideoStopPlaybackDispose(context) }
    LaunchedEffect(url, autoplay) { IptvPlayback.load(context, url, autoplay) }
    Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(14.dp)).background(Color.Black)) {
        PlayerSurface(exo, Modifier.fillMaxSize())
    }
}

/** The surface the shared player draws its video on, released from it when it leaves. */
@Composable
private fun PlayerSurface(exo: ExoPlayer, modifier: Modifier) {
    // The surface is attached when created and detached when the view is released.
    AndroidView(
        factory = { SurfaceView(it).also(exo::setVideoSurfaceView) },
        modifier = modifier,
        onRelease = exo::clearVideoSurfaceView,
    )
}

/**
 * Moves playback to the next route of [routeList], if there is one: it becomes the active URL (which the
 * player loads), a retry of the previous route is over, and [message] is shown. False when none is left.
 */
internal fun useNextRoute(
    routeList: List<String>,
    onMessage: (String) -> Unit,
    activeUrl: MutableState<String>,
    activeRouteIndex: MutableIntState,
    retryingUrl: MutableState<String>,
    retryStatus: MutableState<String>,
    message: String,
): Boolean {
    // With 3 routes at index 2, next is 3, which is outside 0..2, so this returns false and
    // nothing changes.
    val next = activeRouteIndex.intValue + 1
    if (next !in routeList.indices) return false
    activeRouteIndex.intValue = next
    activeUrl.value = routeList[next]
    // Clearing retryingUrl makes a running retry loop stop at its next check.
    retryingUrl.value = ""
    retryStatus.value = message
    onMessage(message)
    return true
}

/**
 * The badge of the sound playing: the selected audio track's codec and channel layout (e.g. "AC-3 5.1"),
 * marked "Радио" for a stream without video or a channel named as radio; blank while no audio is selected.
 */
internal fun detectAudioBadge(exo: ExoPlayer, channelName: String): String {
    // Uses the first audio group that has a selected track. With none selected, the badge is
    // blank.
    val groups = exo.currentTracks.groups
    val audio = groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        .firstNotNullOfOrNull { group -> (0 until group.length).firstOrNull(group::isTrackSelected)?.let(group::getTrackFormat) }
        ?: return ""
    val codec = when (audio.sampleMimeType) {
        MimeTypes.AUDIO_AAC -> "AAC"
        MimeTypes.AUDIO_AC3 -> "AC-3"
        MimeTypes.AUDIO_E_AC3, MimeTypes.AUDIO_E_AC3_JOC -> "E-AC-3"
        MimeTypes.AUDIO_MPEG_L2 -> "MP2"
        MimeTypes.AUDIO_MPEG -> "MP3"
        MimeTypes.AUDIO_OPUS -> "Opus"
        MimeTypes.AUDIO_RAW -> "PCM"
        else -> audio.sampleMimeType.orEmpty().substringAfter("/").uppercase()
    }
    val layout = when (audio.channelCount) {
        1 -> "моно"
        2 -> "стерео"
        6 -> "5.1"
        8 -> "7.1"
        else -> ""
    }
    // Counts as radio when there is no video group or the name contains either word, in any letter
    // case.
    val radio = groups.none { it.type == C.TRACK_TYPE_VIDEO } || channelName.contains("радио", ignoreCase = true) || channelName.contains("radio", ignoreCase = true)
    // Blank parts are dropped and the rest are joined with single spaces.
    return listOf(if (radio) "Радио" else "", codec, layout).filter { it.isNotBlank() }.joinToString(" ")
}

/**
 * Walks the ContextWrapper chain to its activity, and returns null when there is none.
 */
private tailrec fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

/** Hides the system bars for the fullscreen player (they come back with a swipe), or shows them again. */
internal fun Context.setPlayerImmersive(immersive: Boolean) {
    // Without an activity this does nothing.
    val window = activity()?.window ?: return
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    if (immersive) {
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    } else {
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}

/** Asks the activity for [orientation] (an ActivityInfo.SCREEN_ORIENTATION_* value). */
internal fun Context.setAppOrientation(orientation: Int) {
    activity()?.requestedOrientation = orientation
}
