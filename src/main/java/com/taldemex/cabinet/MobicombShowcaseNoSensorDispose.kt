/*
 * A disposal result whose dispose does nothing, so leaving the effect needs no cleanup.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.DisposableEffectResult

class MobicombShowcaseNoSensorDispose : DisposableEffectResult {
    override fun dispose() = Unit
}
