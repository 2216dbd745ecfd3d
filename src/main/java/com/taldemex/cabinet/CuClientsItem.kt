/*
 * Renders the row at one index of a lazy client list, marking it open or checked by comparing its
 * id with the current selection.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

// Item content of the clients list: one CuClientRow per client.
class CuClientsItem(
    private val items: List<JSONObject>,
    private val selectedId: Int,
    private val selectedIds: Set<Int>,
    private val onSelect: (JSONObject) -> Unit,
    private val onToggle: (Int) -> Unit,
    private val onDelete: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // optInt reads a missing id as 0, so such an item shows as open when selectedId is 0.
        CuClientRow(item, item.optInt("id") == selectedId, item.optInt("id") in selectedIds, onSelect, onToggle, onDelete)
    }
}
