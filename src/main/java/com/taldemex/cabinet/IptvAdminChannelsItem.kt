/*
 * Renders one channel row per index and flags it selected when its "id" equals selectedChannelId.
 * The select callback is remembered against onChannelSelect and the channel, so it keeps one
 * instance across recompositions.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

class IptvAdminChannelsItem(
    private val items: List<JSONObject>,
    private val selectedChannelId: Int,
    private val onChannelSelect: (JSONObject) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val channel = items[index]
        ChannelRow(
            channel,
            selectedChannelId == channel.optInt("id"),
            remember(onChannelSelect, channel) {
                IptvAdminChannelSelectClick(onChannelSelect, channel)
            },
        )
    }
}
