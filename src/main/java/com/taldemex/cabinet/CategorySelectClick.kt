/*
 * Binds one category object to its select callback, handing it over whenever this no-argument
 * function is invoked.
 */
package com.taldemex.cabinet

import org.json.JSONObject

internal class CategorySelectClick(
    private val onCategorySelect: (JSONObject) -> Unit,
    private val category: JSONObject,
) : () -> Unit {
    override fun invoke() = onCategorySelect(category)
}
