/*
 * Renders one row of a lazy channel list in which each list position is mapped through items to a
 * position in the full channels list. The row title is the channel's "name", or a fixed label when
 * that is blank. The row is highlighted when the full-list position equals selectedIndex. The
 * shared selection holders are handed to the click handler as they are, so the click handler can
 * update the same state this row reads.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

// Item content of a lazy list whose items are indices into the channel list.
class TvChannelRowsItem(
    private val items: List<Int>,
    private val channels: List<JSONObject>,
    private val selectedIndex: MutableIntState,
    private val selectedName: MutableState<String>,
    private val selectedUrl: MutableState<String>,
    private val player: JSONObject,
    private val selectedFallbackUrl: MutableState<String>,
    private val selectedRouteUrls: MutableState<List<String>>,
    private val autoplay: MutableState<Boolean>,
    private val categoryIndex: MutableIntState,
    private val selectedCategoryTitle: MutableState<String>,
    private val onMessage: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        run {
            // items[index] must be a valid position in channels, or the lookup throws; for
            // example, with items = [4, 7] and index 1, channel 7 is shown and is selected only
            // while selectedIndex is 7.
            val channelIndex = items[index]
            val channel = channels[channelIndex]
            // The click handler is remembered with every value it captures as a key, so a new
            // handler is built only when one of those values changes.
            ChannelRow(
                channel.optString("name").ifBlank { "Канал" },
                channelIndex == selectedIndex.intValue,
                remember(
                    selectedIndex,
                    channelIndex,
                    selectedName,
                    channel,
                    selectedUrl,
                    player,
                    selectedFallbackUrl,
                    selectedRouteUrls,
                    autoplay,
                    categoryIndex,
                    selectedCategoryTitle,
                    onMessage
                ) {
                    TvChannelSelectClick(
                        channelIndex,
                        channel,
                        player,
                        onMessage,
                        selectedIndex,
                        selectedName,
                        selectedUrl,
                        selectedFallbackUrl,
                        selectedRouteUrls,
                        autoplay,
                        categoryIndex,
                        selectedCategoryTitle
                    )
                },
            )
        }
    }
}
