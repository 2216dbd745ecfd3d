/*
 * Handles a click on one channel row. It copies the captured channel's name and its
 * player-resolved stream, fallback and route URLs into the shared selection states. It turns on
 * autoplay only when a stream URL was resolved, persists the selection together with the current
 * category, and then shows a message.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class TvChannelSelectClick(private val index: Int, private val channel: JSONObject, private val player: JSONObject, private val onMessage: (String) -> Unit, private val selectedIndex: MutableIntState, private val selectedName: MutableState<String>, private val selectedUrl: MutableState<String>, private val selectedFallbackUrl: MutableState<String>, private val selectedRouteUrls: MutableState<List<String>>, private val autoplay: MutableState<Boolean>, private val categoryIndex: MutableIntState, private val selectedCategoryTitle: MutableState<String>) : Function0<Unit> {
    override fun invoke() {
        selectedIndex.intValue = index
        selectedName.value = channel.optString("name")
        selectedUrl.value = channel.channelStreamUrl(player)
        selectedFallbackUrl.value = channel.channelFallbackStreamUrl(player)
        selectedRouteUrls.value = channel.channelRouteUrls(player)
        autoplay.value = selectedUrl.value.isNotBlank()
        // Persisting after the writes saves the new channel rather than the previous one.
        persistTvSelection(categoryIndex, selectedCategoryTitle, selectedIndex, selectedName, selectedUrl, selectedFallbackUrl, autoplay)
        onMessage("Канал открыт")
    }
}
