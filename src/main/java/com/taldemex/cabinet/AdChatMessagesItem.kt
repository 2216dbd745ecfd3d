package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

/**
 * Draws one chat row; a delete's server answer replaces itemsState and then triggers reload.
 */
class AdChatMessagesItem(
    private val items: List<JSONObject>,
    private val token: String,
    private val itemsState: MutableState<List<JSONObject>>,
    private val reload: () -> Unit,
    private val onMessage: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index comes from the lazy list over this same items list, so it stays in range.
        val row = items[index]
        // Replaces the chat list with the server's answer, then reloads.
        val onUpdate = remember(itemsState, reload) {
            { data: JSONObject ->
                itemsState.value = objects(arr(data, "items"))
                // remember keyed on itemsState and reload keeps one callback while both stay
                // the same, and builds a new one when either changes.
                reload()
            }
        }
        // row comes from the items snapshot this object was built with, not from itemsState.
        AdChatMessageRow(row, token, onUpdate, onMessage)
    }
}
