/*
 * Compose effect cleanup that does nothing when the effect leaves composition.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.DisposableEffectResult

class IptvVideo2FullscreenDispose : DisposableEffectResult {
    override fun dispose() {
    }
}
