/*
 * Draws one category chip in a lazy list and, when it is clicked, makes that category current and
 * picks a channel in it. The list position goes through items to an index in categories, so the
 * order shown can differ from the order of categories. A click writes the shared selection states
 * and then passes them to persistTvSelection, whether or not the category has channels.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class TvCategoryChipsItem(private val items: List<Int>, private val categories: List<JSONObject>, private val categoryIndex: MutableIntState, private val selectedCategoryTitle: MutableState<String>, private val player: JSONObject, private val selectedIndex: MutableIntState, private val selectedName: MutableState<String>, private val selectedUrl: MutableState<String>, private val selectedFallbackUrl: MutableState<String>, private val selectedRouteUrls: MutableState<List<String>>, private val autoplay: MutableState<Boolean>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val categoryIndexValue = items.get(index)
        val category = categories.get(categoryIndexValue)
        // The fallback label is only for display; the stored title below keeps the raw, possibly
        // empty, value.
        val title = category.optString("title").ifBlank { "Категория" }
        val selected = categoryIndexValue == categoryIndex.intValue
        Chip(title, selected) {
            categoryIndex.intValue = categoryIndexValue
            selectedCategoryTitle.value = category.optString("title")
            val channels = objects(arr(category, "channels"))
            if (channels.isNotEmpty()) {
                // Select the first playable channel of the chosen category.
                val channelIndex = player.firstPlayableIndex(channels)
                // An index outside channels falls back to an empty object, so the name and URLs
                // come out empty.
                val channel = channels.getOrNull(channelIndex) ?: JSONObject()
                selectedIndex.intValue = channelIndex
                selectedName.value = channel.optString("name")
                selectedUrl.value = channel.channelStreamUrl(player)
                selectedFallbackUrl.value = channel.channelFallbackStreamUrl(player)
                selectedRouteUrls.value = channel.channelRouteUrls(player)
                // Autoplay starts only when a stream URL was found.
                autoplay.value = selectedUrl.value.isNotBlank()
            } else {
                // With no channels, every selection field is reset so no channel from the previous
                // category stays selected.
                selectedIndex.intValue = 0
                selectedName.value = ""
                selectedUrl.value = ""
                selectedFallbackUrl.value = ""
                selectedRouteUrls.value = emptyList()
                autoplay.value = false
            }
            persistTvSelection(categoryIndex, selectedCategoryTitle, selectedIndex, selectedName, selectedUrl, selectedFallbackUrl, autoplay)
        }
    }
}
