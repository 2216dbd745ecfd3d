package com.taldemex.cabinet

/**
 * Private to this file; equality and copy compare all five fields.
 */
private data class SiteNotification(
    val id: String,
    val title: String,
    val body: String,
    val date: String,
    val enabled: Boolean
)
