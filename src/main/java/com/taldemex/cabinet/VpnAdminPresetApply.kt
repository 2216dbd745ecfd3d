/*
 * Wraps applyPreset as a (String) -> Unit callback that holds eight Compose form states. Calling
 * it with a preset name hands those states and the name to applyPreset.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal class VpnAdminPresetApply(
    private val mode: MutableState<String>,
    private val securityMode: MutableState<String>,
    private val quotaMode: MutableState<String>,
    private val trafficLimit: MutableState<String>,
    private val speedMbps: MutableState<String>,
    private val status: MutableState<String>,
    private val expiresAt: MutableState<String>,
    private val notes: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(preset: String) {
        // Passes the state holders themselves, with the preset name last, so applyPreset can write
        // into them directly.
        applyPreset(
            mode,
            securityMode,
            quotaMode,
            trafficLimit,
            speedMbps,
            status,
            expiresAt,
            notes,
            preset,
        )
    }
}
