/*
 * Holds immutable extra-discount choices, defaulting to DEVICE_SUPPORT, the first card and carrier
 * options, one line and no premium discount.
 */
package com.taldemex.cabinet

internal data class ExtraDiscountSettings(val discountMode: DiscountMode = DiscountMode.DEVICE_SUPPORT, val creditCard: CreditCardDiscountOption = CreditCardDiscountOptions.first(), val carrierBundle: CarrierBundleDiscountOption = CarrierBundleDiscountOptions.first(), val togetherLines: Int = 1, val premiumPlanDiscount: Boolean = false)
