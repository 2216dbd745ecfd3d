package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

// Item content of a lazy channel list; a row is selected when its stream URL is the selected one.
class TvLightChannelRowsItem(
    private val items: List<JSONObject>,
    private val player: JSONObject,
    private val selectedName: MutableState<String>,
    private val selectedUrl: MutableState<String>,
    private val autoplay: MutableState<Boolean>,
    private val onMessage: (String) -> Unit,
) {
    /**
     * Called as row(this, index) from the list's item lambda. scope is accepted but not read.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The light click handler stores no index, so the stream URL is the only thing a row can
        // compare against. That URL is worked out again from the player's route mode every time
        // the row composes.
        run {
            // items is the channel list itself, not positions into it.
            val channel = items[index]
            // Selection is decided by comparing the channel's stream URL with selectedUrl, so
            // every channel that resolves to the same URL is highlighted.
            ChannelRow(
                channel.optString("name").ifBlank { "Канал" },
                channel.channelStreamUrl(player) == selectedUrl.value,
                remember(
                    selectedName,
                    channel,
                    selectedUrl,
                    player,
                    autoplay,
                    onMessage
                ) {
                    // The handler gets the channel and player along with the selection state, so a
                    // click can set the selected name and URL and the autoplay flag.
                    TvLightChannelSelectClick(
                        channel,
                        player,
                        onMessage,
                        selectedName,
                        selectedUrl,
                        autoplay
                    )
                },
            )
        }
    }
}
