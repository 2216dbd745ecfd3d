/*
 * Renders one client row of a lazy list from parsed JSON clients. It looks up that client's
 * profiles by its integer id and derives a VPN state from the client and its profiles.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

class VpnAdminClientsItem(
    private val items: List<JSONObject>,
    private val profilesFor: (Int) -> List<JSONObject>,
    private val selectedClientId: Int,
    private val onSelect: (JSONObject) -> Unit,
    private val onDelete: (JSONObject) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val client = items[index]
        // optInt yields 0 for a missing "id", so such a client gets the profiles for 0 and counts
        // as selected only when selectedClientId is 0.
        val profiles = profilesFor(client.optInt("id"))
        val vpnState = clientVpnState(client, profiles)
        ClientRow(
            client = client,
            profiles = profiles,
            selected = client.optInt("id") == selectedClientId,
            vpnState = vpnState,
            onClick = { onSelect(client) },
            onDelete = { onDelete(client) },
        )
    }
}
