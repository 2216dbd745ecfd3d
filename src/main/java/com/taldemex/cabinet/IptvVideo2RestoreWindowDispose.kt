/*
 * Effect cleanup that leaves immersive player mode and resets screen orientation to unspecified
 * when the player screen is disposed.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

class IptvVideo2RestoreWindowDispose(private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        context.setPlayerImmersive(false)
        context.setAppOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
    }
}
