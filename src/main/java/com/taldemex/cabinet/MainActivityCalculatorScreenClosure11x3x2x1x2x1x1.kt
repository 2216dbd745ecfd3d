package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import org.json.JSONObject

/**
 * Click handler that selects this category; a JSON object without "id" selects 0, which other code
 * treats as no category.
 */
internal class MainActivityCalculatorScreenClosure11x3x2x1x2x1x1(
    private val cat: JSONObject,
    private val selectedCategoryId: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        selectedCategoryId.intValue = cat.optInt("id")
    }
}
