/*
 * Holds rating and recommendation figures for a phone, with every field defaulting to zero or
 * false.
 */
package com.taldemex.cabinet

internal data class PhoneSocialStats(
    val averageRating: Double = 0.0,
    val ratingCount: Int = 0,
    val recommendationCount: Int = 0,
    val myRating: Int = 0,
    val myRecommended: Boolean = false
)
