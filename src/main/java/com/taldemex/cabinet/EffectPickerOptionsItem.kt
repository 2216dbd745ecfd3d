/*
 * Draws one lazy-list entry by looking up the effect name at the given index and showing it in an
 * EffectPreviewChip, which is marked selected only when the name exactly equals selectedEffect.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class EffectPickerOptionsItem(
    private val items: List<String>,
    private val selectedEffect: String,
    private val onEffectSelect: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val effect = items[index]
        EffectPreviewChip(
            effect,
            selectedEffect == effect,
            remember(onEffectSelect, effect) {
                // Remembered on the handler and the effect, so recomposition reuses the same click
                // object.
                EffectPickerOptionClick(
                    onEffectSelect,
                    effect,
                )
            },
        )
    }
}
