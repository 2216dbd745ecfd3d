/*
 * Draws one channel from a JSON list as a Chip labelled "name · fingerprint", shown as selected
 * when its id equals the shared selected-channel state.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import org.json.JSONObject

class FinanceChannelsItem(
    private val items: List<JSONObject>,
    private val selectedChannelIdState: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The click lambda is remembered per state and item, so recompositions of the same row
        // reuse one lambda; a click writes this item's id through setSelectedChannelId.
        Chip(
            "${item.optString("name")} · ${item.optString("fingerprint")}",
            selectedChannelId(selectedChannelIdState) == item.optString("id"),
            remember(selectedChannelIdState, item) {
                { setSelectedChannelId(selectedChannelIdState, item.optString("id")) }
            },
        )
    }
}
