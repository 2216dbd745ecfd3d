/*
 * Carries one payment quote as a fixed set of whole-number amounts for the device, its discounts,
 * plan charges and contract totals; nothing here computes or checks them, so any values, negative
 * or not, pass through unchanged.
 */
package com.taldemex.cabinet

/**
 * Two quotes are equal only when every amount matches, and copy() gives a new quote with selected
 * amounts replaced.
 */
internal data class PaymentQuote(
    val deviceOriginalPrice: Int,
    val devicePrincipal: Int,
    val deviceSupport: Int,
    val additionalDiscount: Int,
    val appPromoDiscount: Int,
    val totalDiscount: Int,
    val deviceMonthly: Int,
    val deviceTotal: Int,
    val firstPlanNet: Int,
    val afterPlanNet: Int,
    val firstPlanDiscount: Int,
    val afterPlanDiscount: Int,
    val selectionDiscountFirst: Int,
    val selectionDiscountAfter: Int,
    val togetherDiscountFirst: Int,
    val togetherDiscountAfter: Int,
    val premiumDiscountFirst: Int,
    val premiumDiscountAfter: Int,
    val carrierBundleDiscountFirst: Int,
    val carrierBundleDiscountAfter: Int,
    val cardDiscount: Int,
    val firstSixMonthly: Int,
    val afterSixMonthly: Int,
    val fullContractTotal: Int,
    val overpay: Int,
)
