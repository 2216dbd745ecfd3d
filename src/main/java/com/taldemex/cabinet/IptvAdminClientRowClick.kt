/*
 * Dispatches a client row click to the toggle callback while in selection mode, otherwise to the
 * select callback.
 */
package com.taldemex.cabinet

import org.json.JSONObject

internal class IptvAdminClientRowClick(
    private val selectionMode: Boolean,
    private val onToggleSelect: (JSONObject) -> Unit,
    private val client: JSONObject,
    private val onSelect: (JSONObject) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (selectionMode) onToggleSelect(client) else onSelect(client)
    }
}
