/*
 * Turns a downward drag into a pull-to-refresh gesture. Downward drag deltas add up in
 * pullDistance, and upward ones are ignored. On release the feed is reloaded through refreshAdFeed
 * only if the pull passed the threshold. Both release and cancel reset the distance to zero.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdFeedPullRefresh(
    private val pullDistance: MutableState<Float>,
    private val scope: CoroutineScope,
    private val token: String,
    private val onMessage: (String) -> Unit,
    private val refreshing: MutableState<Boolean>,
    private val selectedCategory: MutableState<String>,
    private val search: MutableState<String>,
    private val categories: MutableState<List<String>>,
    private val feed: MutableState<List<JSONObject>>
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(pointerScope: PointerInputScope) {
        // Pulling down far enough and releasing reloads the feed
        pointerScope.detectVerticalDragGestures(
            onDragEnd = {
                if (pullDistance.value > 120f) refreshAdFeed(scope, token, onMessage, refreshing, selectedCategory, search, categories, feed)
                pullDistance.value = 0f
            },
            onDragCancel = { pullDistance.value = 0f },
            onVerticalDrag = { _, delta ->
                if (delta > 0f) pullDistance.value += delta
            }
        )
    }
}
