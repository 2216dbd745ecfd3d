/*
 * Invoking passes the template's integer "id", or 0 when missing or unparsable, to the select
 * callback.
 */
package com.taldemex.cabinet

import org.json.JSONObject

internal class TemplateSelectClick(
    private val onTemplateSelect: (Int) -> Unit,
    private val template: JSONObject,
) : () -> Unit {
    override fun invoke() = onTemplateSelect(template.optInt("id"))
}
