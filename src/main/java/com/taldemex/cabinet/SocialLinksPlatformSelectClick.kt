package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

/**
 * Picks this platform for the social link being entered.
 */
internal class SocialLinksPlatformSelectClick(
    private val platform: String,
    private val platformState: MutableState<String>,
) : () -> Unit {
    /**
     * Only writes the state; chips that read it recompose with the new selection.
     */
    override fun invoke() {
        platformState.value = platform
    }
}
