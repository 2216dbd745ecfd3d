/*
 * Holds one service offer, with its price, type and enabled flag. By default it applies to all
 * phones.
 */
package com.taldemex.cabinet

internal data class ServiceOption(
    val id: String,
    val title: String,
    val price: Int,
    val note: String,
    val type: String,
    val enabled: Boolean,
    val scope: String = "all",
    val phoneIds: List<String> = emptyList(),
)
