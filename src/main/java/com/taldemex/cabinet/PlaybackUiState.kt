/*
 * Process-wide Compose state for whether playback is in picture-in-picture mode, so composables
 * that read it recompose when it changes.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal object PlaybackUiState {
    var pipMode by mutableStateOf(false)
}
