/*
 * Adapts applyFeedResponse to a one-argument callback, handing each payload over together with the
 * categories and feed states held here.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class AdFeedUpdate(
    private val categories: MutableState<List<String>>,
    private val feed: MutableState<List<JSONObject>>
) : (JSONObject) -> Unit {
    override fun invoke(payload: JSONObject) {
        applyFeedResponse(categories, feed, payload)
    }
}
