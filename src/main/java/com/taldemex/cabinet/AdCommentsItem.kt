/*
 * Renders one lazy-list entry by taking the comment at index and drawing it with AdCommentItem. It
 * supplies a reply callback that records the chosen comment's id and author label in the shared
 * replyToCommentId and replyLabel states. Feed updates, messages and reload pass straight through.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

class AdCommentsItem(
    private val items: List<JSONObject>,
    private val token: String,
    private val replyToCommentId: MutableState<Int?>,
    private val replyLabel: MutableState<String>,
    private val onFeedUpdate: (JSONObject) -> Unit,
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, so the lazy list has to be sized from this same list.
        val comment = items[index]
        // remember is keyed on the two state objects, not on their values, so one reply lambda is
        // reused across recompositions.
        AdCommentItem(
            comment,
            token,
            0,
            remember(replyToCommentId, replyLabel) {
                { replyTo: JSONObject ->
                    replyToCommentId.value = replyTo.optInt("id")
                    // A missing or blank author display_name gives the label "комментарий".
                    replyLabel.value = obj(replyTo, "author").optString("display_name").ifBlank { "комментарий" }
                }
            },
            onFeedUpdate,
            onMessage,
            reload,
        )
    }
}
