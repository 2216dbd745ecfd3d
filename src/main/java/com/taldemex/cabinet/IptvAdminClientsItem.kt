/*
 * Renders one client row per index. It passes that client's own sources, its selected and checked
 * flags, and the current selection mode. The click handler is built by IptvAdminClientRowClick
 * from the mode, the toggle and select handlers, and the client. It stays remembered until any of
 * those four changes.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

class IptvAdminClientsItem(
    private val items: List<JSONObject>,
    private val allSources: List<JSONObject>,
    private val selectedClientId: Int,
    private val selectedIds: Set<Int>,
    private val selectionMode: Boolean,
    private val onToggleSelect: (JSONObject) -> Unit,
    private val onSelect: (JSONObject) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val client = items[index]
        // Sources owned by this client, templates excluded
        val sources =
            allSources.filter {
                it.optInt("client_id") == client.optInt("id") &&
                    !it.optBoolean("is_template")
            }
        ClientRow(
            client = client,
            sources = sources,
            selected = selectedClientId == client.optInt("id"),
            checked = selectedIds.contains(client.optInt("id")),
            selectionMode = selectionMode,
            onSelect =
                remember(selectionMode, onToggleSelect, client, onSelect) {
                    IptvAdminClientRowClick(selectionMode, onToggleSelect, client, onSelect)
                },
        )
    }
}
