/*
 * Renders one row of the TV category settings list: the category's title, a button showing its
 * 1-based position in the saved order, and a switch that is on when the category is not hidden.
 * The row reads the order state and the hidden-set state on each recomposition, so changes made
 * elsewhere to those states redraw it. ProfileTvCategoryPositionClick and
 * ProfileTvCategoryVisibilityChange build the click and switch handlers from the shared states,
 * settings object, scope, token and callbacks passed in here.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The class has the shape of a composable function of the lazy item scope and an index, so it can
 * be passed directly as lazy list item content. The index must be valid for items.
 */
class ProfileTvCategoriesItem(
    private val items: List<String>,
    private val categoryTitleByKey: Map<String, String>,
    private val categoryOrder: MutableState<List<String>>,
    private val hiddenCategories: MutableState<Set<String>>,
    private val positionPickerKey: MutableState<String?>,
    private val showCategoryBar: MutableState<Boolean>,
    private val categoryTitles: List<String>,
    private val playerSettingsSaveSeq: MutableIntState,
    private val playerSettings: JSONObject,
    private val scope: CoroutineScope,
    private val playerSettingsSaving: MutableState<Boolean>,
    private val token: String,
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val key = items[index]
        // A key with no entry in the title map is shown as the raw key.
        val title = categoryTitleByKey[key] ?: key
        // indexOf returns -1 for a key that is absent from the order, and takeIf turns that into
        // null. For example, a missing key gives null and so position 1, and the first key gives
        // index 0 and so position 1 as well.
        val orderIndex = categoryOrder.value.indexOf(key).takeIf { it >= 0 }
        // 1-based position in the category order; unknown categories show as 1
        val pos = orderIndex?.plus(1) ?: 1
        // Visibility is stored as a set of hidden keys, so the switch is on for any key that is
        // not in that set.
        val isOn = key !in hiddenCategories.value
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White.copy(alpha = .04f))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                title,
                color = TextMain,
                fontSize = 12.sp,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            SmallButton(
                "№ $pos",
                Modifier,
                true,
                onClick = remember(positionPickerKey, key) {
                    ProfileTvCategoryPositionClick(
                        key,
                        positionPickerKey
                    )
                }
            )
            Switch(
                checked = isOn,
                onCheckedChange = remember(
                    hiddenCategories,
                    key,
                    showCategoryBar,
                    categoryOrder,
                    categoryTitles,
                    playerSettingsSaveSeq,
                    playerSettings,
                    scope,
                    playerSettingsSaving,
                    token,
                    onMessage,
                    reload
                ) {
                    ProfileTvCategoryVisibilityChange(
                        key,
                        hiddenCategories,
                        categoryTitles,
                        playerSettings,
                        scope,
                        showCategoryBar,
                        categoryOrder,
                        playerSettingsSaveSeq,
                        token,
                        onMessage,
                        reload,
                        playerSettingsSaving
                    )
                }
            )
        }
    }
}
