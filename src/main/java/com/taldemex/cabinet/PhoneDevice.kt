/*
 * Holds one phone record as an immutable data class: identifiers and labels are strings, prices
 * and amounts are Int, and per-plan amounts are String-keyed maps.
 */
package com.taldemex.cabinet

/**
 * The fields from colorImages onward have defaults, so callers may omit them and get empty
 * collections, zero additionalDiscount and promo false.
 */
internal data class PhoneDevice(
    val id: String,
    val code: String,
    val maker: String,
    val name: String,
    val displayName: String,
    val family: String,
    val model: String,
    val memory: String,
    val event: Boolean,
    val factoryPrice: Int,
    val support: Int,
    val principal: Int,
    val noticeDate: String,
    val releaseYear: Int,
    val fresh: Boolean,
    val imageUrl: String,
    val monthly24: Int,
    val discountPercent: Int,
    val colorImages: Map<String, String> = emptyMap(),
    val colors: List<PhoneColorOption> = emptyList(),
    val planSupport: Map<String, Int> = emptyMap(),
    val planSupportNew: Map<String, Int> = emptyMap(),
    val planSupportMnp: Map<String, Int> = emptyMap(),
    val planSupportChange: Map<String, Int> = emptyMap(),
    val additionalDiscount: Int = 0,
    val promo: Boolean = false
)
