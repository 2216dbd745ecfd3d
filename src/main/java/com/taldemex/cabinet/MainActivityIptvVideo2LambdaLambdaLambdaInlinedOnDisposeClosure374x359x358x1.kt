package com.taldemex.cabinet

import androidx.compose.runtime.DisposableEffectResult

/**
 * Nothing needs undoing when this effect leaves composition, so dispose does nothing.
 */
class MainActivityIptvVideo2LambdaLambdaLambdaInlinedOnDisposeClosure374x359x358x1 : DisposableEffectResult {
    override fun dispose() {
    }
}
