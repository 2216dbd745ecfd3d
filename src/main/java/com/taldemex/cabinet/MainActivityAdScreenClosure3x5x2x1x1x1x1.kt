package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal class MainActivityAdScreenClosure3x5x2x1x1x1x1(
    private val category: String,
    private val selectedCategory: MutableState<String>
) : () -> Unit {
    /**
     * Only records the chosen category; reloading is left to whoever watches selectedCategory.
     */
    override fun invoke() {
        selectedCategory.value = category
    }
}
