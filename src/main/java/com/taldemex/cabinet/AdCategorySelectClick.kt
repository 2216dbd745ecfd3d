/*
 * Click handler that stores its own category as the currently selected one.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal class AdCategorySelectClick(
    private val category: String,
    private val selectedCategory: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedCategory.value = category
    }
}
