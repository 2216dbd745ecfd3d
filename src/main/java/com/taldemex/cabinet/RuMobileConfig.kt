package com.taldemex.cabinet

/**
 * Equality and copy compare and clone all fields, including the lists and maps.
 */
internal data class RuMobileConfig(
    val title: String,
    val heroText: String,
    val firstPlanIds: List<String>,
    val afterPlanIds: List<String>,
    val operatorPlanIds: Map<String, OperatorPlanIds>,
    val defaultTerm: Int,
    val tariffs: List<PhonePlan>,
    val services: List<ServiceOption>,
    val gifts: List<GiftOption>,
    val notifications: List<SiteNotification>,
    val phones: Map<String, PhoneOverride>,
    val customPhones: List<PhoneDevice>,
    val additionalDiscount: Int,
)
