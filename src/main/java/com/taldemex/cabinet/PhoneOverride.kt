/*
 * Groups optional values for one phone; every field except colorImages is nullable, and none has a
 * default, so callers must pass each one.
 */
package com.taldemex.cabinet

internal data class PhoneOverride(
    val publicName: String?,
    val factoryPrice: Int?,
    val support: Int?,
    val principal: Int?,
    val imageUrl: String?,
    val colorImages: Map<String, String>,
    val additionalDiscount: Int?,
    val promo: Boolean?,
    val enabled: Boolean?,
    val giftText: String?
)
