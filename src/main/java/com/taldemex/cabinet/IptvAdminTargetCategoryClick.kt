/*
 * Invoking passes the category's "id" to the target callback; optInt gives 0 when it is absent or
 * non-numeric.
 */
package com.taldemex.cabinet

import org.json.JSONObject

internal class IptvAdminTargetCategoryClick(
    private val onTargetCategory: (Int) -> Unit,
    private val category: JSONObject,
) : () -> Unit {
    override fun invoke() = onTargetCategory(category.optInt("id"))
}
