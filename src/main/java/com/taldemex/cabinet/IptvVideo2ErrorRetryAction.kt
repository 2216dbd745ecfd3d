/*
 * Retries loading a channel that failed, up to 18 times. Before each try it waits, then checks
 * that the same URL is still selected and not yet playing. If both hold, it reports a message and
 * reloads the URL through IptvPlayback.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class IptvVideo2ErrorRetryAction(
    private val player: ExoPlayer,
    private val onMessage: (String) -> Unit,
    private val context: Context,
    private val activeUrl: MutableState<String>,
    private val retryingUrl: MutableState<String>,
    private val retryStatus: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Waits 2.5 s before the first attempt and 8 s before each later one, so at most 2.5 +
        // 17×8 = 138.5 s in total.
        repeat(18) { attempt ->
            delay(if (attempt == 0) 2500 else 8000)
            // Stop retrying once another channel has been selected.
            if (activeUrl.value != retryingUrl.value || IptvPlayback.currentUrl() != retryingUrl.value) {
                retryingUrl.value = ""
                return
            }
            if (player.isPlaying || player.playbackState == Player.STATE_READY) {
                retryingUrl.value = ""
                retryStatus.value = ""
                return
            }
            onMessage("Повторная загрузка этого канала")
            IptvPlayback.load(context, retryingUrl.value, true, true)
        }
        // All 18 attempts used: retryingUrl is cleared and retryStatus is left as it is.
        retryingUrl.value = ""
    }
}
