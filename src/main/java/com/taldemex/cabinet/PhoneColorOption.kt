/*
 * Describes one selectable phone colour, where dark defaults to false and imageUrl to null when
 * omitted.
 */
package com.taldemex.cabinet

import androidx.compose.ui.graphics.Color

internal data class PhoneColorOption(
    val id: String,
    val title: String,
    val color: Color,
    val dark: Boolean = false,
    val imageUrl: String? = null,
)
