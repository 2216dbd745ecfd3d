package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/**
 * Same rule as IptvVideo2StopPlaybackDispose. pipMode is checked when disposing, not when
 * composed.
 */
class IptvVideoStopPlaybackDispose(private val context: Context) : DisposableEffectResult {
    /**
     * Runs when the composable leaves; stopping here keeps playback from outliving the video
     * screen outside picture-in-picture.
     */
    override fun dispose() {
        // Playback keeps running while in picture-in-picture mode.
        if (!PlaybackUiState.pipMode) IptvPlayback.stop(context)
    }
}
