/*
 * Immutable value that pairs an id with a display title and a note.
 */
package com.taldemex.cabinet

internal data class GiftOption(
    val id: String,
    val title: String,
    val note: String,
)
