package com.taldemex.cabinet

import kotlin.comparisons.compareValues

import org.json.JSONObject

// Newest first: by completion time, or by last update when not completed.
class FinanceLedgerGoalsNewestFirst : Comparator<JSONObject> {
    override fun compare(channelOne: JSONObject, channelTwo: JSONObject): Int {
        // The second object is passed first, so the order is descending. A missing field reads as
        // an empty string, so items without either timestamp sort last.
        return compareValues(
            channelTwo
                .optString("completed_at")
                .ifBlank { channelTwo.optString("updated_at") },
            channelOne
                .optString("completed_at")
                .ifBlank { channelOne.optString("updated_at") },
        )
    }
}
