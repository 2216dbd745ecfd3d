/*
 * Click handler for a section pair: it stores the pair's first element in adSection, closes the
 * composer and clears any post being edited.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class AdSectionSelectClick(
    private val item: Pair<String, String>,
    private val adSection: MutableState<String>,
    private val showComposer: MutableState<Boolean>,
    private val editingPost: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        adSection.value = item.first
        showComposer.value = false
        editingPost.value = null
    }
}
