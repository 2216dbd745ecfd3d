/*
 * Handles a click that only records the chosen category index, without picking a channel.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState

internal class TvLightCategorySelectClick(private val index: Int, private val categoryIndex: MutableIntState) : Function0<Unit> {
    override fun invoke() {
        categoryIndex.intValue = index
    }
}
