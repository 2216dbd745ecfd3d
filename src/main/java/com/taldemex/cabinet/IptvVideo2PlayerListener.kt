/*
 * Reacts to ExoPlayer events for one channel by writing into shared Compose state. An error
 * records the failing URL, then asks useNextRoute to switch routes, and only otherwise launches
 * IptvVideo2ErrorRetryAction in scope. Reaching the ready state while playing clears the retry URL
 * and status. Track changes reapply the preferred audio track and refresh the audio badge.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class IptvVideo2PlayerListener internal constructor(
    private val scope: CoroutineScope,
    private val activeUrl: MutableState<String>,
    private val lastErrorUrl: MutableState<String>,
    private val routeList: List<String>,
    private val onMessage: (String) -> Unit,
    private val activeRouteIndex: MutableIntState,
    private val retryingUrl: MutableState<String>,
    private val retryStatus: MutableState<String>,
    private val exo: ExoPlayer,
    private val context: Context,
    private val playbackState: MutableIntState,
    private val channelName: String,
    private val audioBadge: MutableState<String>
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        val currentUrl = activeUrl.value
        // With a blank URL the error is ignored, and lastErrorUrl keeps its previous value.
        if (currentUrl.isBlank()) return
        lastErrorUrl.value = currentUrl
        // useNextRoute shares the route index and retry state with this listener; a true result
        // ends handling before any reload is scheduled.
        if (useNextRoute(routeList, onMessage, activeUrl, activeRouteIndex, retryingUrl, retryStatus, "Пробую другой маршрут этого канала")) return
        retryStatus.value = "Поток отвечает нестабильно, повторяю загрузку"
        // Start a reload only once per failing URL
        if (retryingUrl.value != activeUrl.value) {
            retryingUrl.value = activeUrl.value
            scope.launch(
                block = IptvVideo2ErrorRetryAction(
                    exo,
                    onMessage,
                    context,
                    activeUrl,
                    retryingUrl,
                    retryStatus
                )
            )
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        playbackState.intValue = state
        // Clearing retryingUrl here lets a later failure of the same URL start a fresh reload in
        // onPlayerError.
        if (state == Player.STATE_READY && exo.isPlaying) {
            IptvPlayback.preferOttAudioTrack()
            retryingUrl.value = ""
            retryStatus.value = ""
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        IptvPlayback.preferOttAudioTrack()
        // The badge is recomputed from the player's current state each time the track set changes.
        audioBadge.value = detectAudioBadge(exo, channelName)
    }
}
