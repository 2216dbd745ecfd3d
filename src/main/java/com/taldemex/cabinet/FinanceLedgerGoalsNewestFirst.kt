package com.taldemex.cabinet

import org.json.JSONObject

// Newest first: by completion time, or by last update when not completed.
class FinanceLedgerGoalsNewestFirst : Comparator<JSONObject> {
    /**
     * Strings are compared as text, so the order is chronological only when all timestamps share
     * one fixed-width, most-significant-first format.
     */
    override fun compare(goalOne: JSONObject, goalTwo: JSONObject): Int {
        // The second object is passed first, so the order is descending. A missing field reads as
        // an empty string, so items without either timestamp sort last.
        return compareValues(
            goalTwo
                .optString("completed_at")
                .ifBlank { goalTwo.optString("updated_at") },
            goalOne
                .optString("completed_at")
                .ifBlank { goalOne.optString("updated_at") },
        )
    }
}
