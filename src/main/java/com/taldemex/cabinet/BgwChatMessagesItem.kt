/*
 * Composable adapter for lazy lists: takes the chat object at the given index and renders it with
 * BgwChatRow, passing both callbacks unchanged.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

class BgwChatMessagesItem(private val items: List<JSONObject>,private val onDelete: (Int) -> Unit,private val onSanction: (Int, String, Int) -> Unit) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
          val chat = items[index]

              BgwChatRow(chat,onDelete,onSanction)
    }
}
