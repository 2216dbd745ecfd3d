/*
 * Immutable pair of id lists, kept apart as first and after.
 */
package com.taldemex.cabinet

internal data class OperatorPlanIds(
    val first: List<String>,
    val after: List<String>,
)
