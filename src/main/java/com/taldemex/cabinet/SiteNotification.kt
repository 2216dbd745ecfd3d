package com.taldemex.cabinet

/**
 * Equality and copy compare all five fields.
 */
internal data class SiteNotification(
    val id: String,
    val title: String,
    val body: String,
    val date: String,
    val enabled: Boolean
)
