/*
 * Immutable value holding an id, title, note and Compose accent color.
 */
package com.taldemex.cabinet

import androidx.compose.ui.graphics.Color

internal data class OperatorOption(
    val id: String,
    val title: String,
    val note: String,
    val accent: Color,
)
