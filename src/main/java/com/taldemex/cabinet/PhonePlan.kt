/*
 * Immutable record of one phone tariff plan, with an integer price and text fields.
 */
package com.taldemex.cabinet

internal data class PhonePlan(
    val id: String,
    val title: String,
    val price: Int,
    val data: String,
    val note: String
)
