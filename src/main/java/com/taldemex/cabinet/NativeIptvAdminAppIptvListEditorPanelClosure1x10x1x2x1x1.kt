package com.taldemex.cabinet

import org.json.JSONObject

/**
 * Click handler that passes the category id, or 0 when "id" is absent, to onTargetCategory.
 */
internal class NativeIptvAdminAppIptvListEditorPanelClosure1x10x1x2x1x1(
    private val onTargetCategory: (Int) -> Unit,
    private val category: JSONObject,
) : () -> Unit {
    override fun invoke() = onTargetCategory(category.optInt("id"))
}
