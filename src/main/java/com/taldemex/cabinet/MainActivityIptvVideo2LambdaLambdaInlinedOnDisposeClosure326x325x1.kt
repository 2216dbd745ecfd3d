package com.taldemex.cabinet

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class MainActivityIptvVideo2LambdaLambdaInlinedOnDisposeClosure326x325x1(
    private val exo: ExoPlayer,
    private val listener: MainActivityIptvVideo2ListenerClosure11x1x1
) : DisposableEffectResult {
    /**
     * Detaches this listener when the effect leaves, so the player holds no reference to discarded
     * Compose state.
     */
    override fun dispose() {
        exo.removeListener(listener)
    }
}
