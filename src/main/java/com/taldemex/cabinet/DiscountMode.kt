package com.taldemex.cabinet

/**
 * Selects which kind of discount the extra settings apply.
 */
private enum class DiscountMode { DEVICE_SUPPORT, PLAN_DISCOUNT }
