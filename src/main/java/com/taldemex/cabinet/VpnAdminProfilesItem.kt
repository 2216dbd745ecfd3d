/*
 * Renders one profile row of a lazy list by index. It takes the JSON profile at that position and
 * looks up its node. It works out both selection flags from the profile's integer id. It then
 * hands VpnProfileRow callbacks already bound to that profile.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

class VpnAdminProfilesItem(
    private val items: List<JSONObject>,
    private val nodeFor: (JSONObject) -> JSONObject?,
    private val selectedProfileId: Int,
    private val selectedProfileIds: Set<Int>,
    private val onSelect: (JSONObject) -> Unit,
    private val onToggleSelect: (JSONObject) -> Unit,
    private val onPauseResume: (JSONObject) -> Unit,
    private val onDownload: (JSONObject) -> Unit,
    private val onDelete: (JSONObject) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val node = nodeFor(item)
        // optInt gives 0 when "id" is missing or not numeric, so a profile without an id counts as
        // selected when selectedProfileId is 0.
        val profileId = item.optInt("id")
        val selected = profileId == selectedProfileId
        val profileSelected = profileId in selectedProfileIds
        // Each bound lambda is remembered with its callback and item as keys, so VpnProfileRow
        // gets the same instance across recompositions until either one changes.
        val onSelectProfile = remember(onSelect, item) { { onSelect(item) } }
        val onToggleProfileSelection = remember(onToggleSelect, item) { { onToggleSelect(item) } }
        val onPauseProfile = remember(onPauseResume, item) { { onPauseResume(item) } }
        val onDownloadProfile = remember(onDownload, item) { { onDownload(item) } }
        val onDeleteProfile = remember(onDelete, item) { { onDelete(item) } }

        VpnProfileRow(
            item,
            node,
            selected,
            profileSelected,
            onSelectProfile,
            onToggleProfileSelection,
            onPauseProfile,
            onDownloadProfile,
            onDeleteProfile,
        )
    }
}
