/*
 * Draws one platform chip in a lazy list, marked selected when its name equals the shared platform
 * state. Clicks go through a SocialLinksPlatformSelectClick for that item.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class SocialLinksPlatformsItem(
    private val items: List<String>,
    private val platformState: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val selected = platformState.value == item
        // Keyed on the state and item, so recomposition reuses the same handler.
        val onClick = remember(platformState, item) {
            SocialLinksPlatformSelectClick(item, platformState)
        }
        Chip(item, selected, onClick)
    }
}
