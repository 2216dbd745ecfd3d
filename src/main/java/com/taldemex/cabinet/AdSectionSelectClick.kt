package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlin.Pair
import org.json.JSONObject

internal class AdSectionSelectClick(
    private val item: Pair<String, String>,
    private val adSection: androidx.compose.runtime.MutableState<String>,
    private val showComposer: androidx.compose.runtime.MutableState<Boolean>,
    private val editingPost: androidx.compose.runtime.MutableState<JSONObject?>
) : () -> Unit {
    /**
     * Switching section also closes the composer and drops any post being edited, so no edit leaks
     * into the new section.
     */
    override fun invoke() {
        adSection.value = item.first
        showComposer.value = false
        editingPost.value = null
    }
}
