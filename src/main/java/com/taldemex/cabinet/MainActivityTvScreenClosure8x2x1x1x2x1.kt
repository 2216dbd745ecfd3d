package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState

/**
 * Makes the category at this position the current one. No other state is reset here.
 */
internal class MainActivityTvScreenClosure8x2x1x1x2x1(private val index: Int, private val categoryIndex: MutableIntState) : Function0<Unit> {
    override fun invoke() {
        categoryIndex.intValue = index
    }
}
