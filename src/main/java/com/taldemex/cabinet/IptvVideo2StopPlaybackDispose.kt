/*
 * Effect cleanup that stops IptvPlayback on dispose, except while picture-in-picture mode is
 * active, when playback is left running.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class IptvVideo2StopPlaybackDispose(private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        if (!PlaybackUiState.pipMode) IptvPlayback.stop(context)
    }
}
