package com.taldemex.cabinet

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Lazy-list item content for template chips. selectedTemplateId is fixed per instance, so a change
 * in selection needs a new instance.
 */
class IptvAdminTemplatesItem(
    private val items: List<JSONObject>,
    private val selectedTemplateId: Int,
    private val onTemplateSelect: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val template = items[index]
        // A blank name falls back to the id, e.g. id 7 shows "template 7"; a missing id shows
        // "template 0".
        val templateName =
            nativeText(template, "name").ifBlank { "template ${template.optInt("id")}" }
        NativeChip(
            text = templateName,
            selected = selectedTemplateId == template.optInt("id"),
            modifier = Modifier.width(150.dp),
            onClick =
                remember(onTemplateSelect, template) {
                    // Remembered per handler and template, so the click object is reused across
                    // recompositions.
                    TemplateSelectClick(onTemplateSelect, template)
                },
        )
    }
}
