/*
 * Lists the two discount modes; ExtraDiscountSettings defaults to DEVICE_SUPPORT.
 */
package com.taldemex.cabinet

internal enum class DiscountMode { DEVICE_SUPPORT, PLAN_DISCOUNT }
