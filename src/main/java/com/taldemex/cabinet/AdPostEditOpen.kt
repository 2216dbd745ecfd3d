/*
 * Opens the composer on a given post: the post goes into editingPost first, then showComposer
 * becomes true.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class AdPostEditOpen(
    private val editingPost: MutableState<JSONObject?>,
    private val showComposer: MutableState<Boolean>
) : (JSONObject) -> Unit {
    override fun invoke(edited: JSONObject) {
        editingPost.value = edited
        showComposer.value = true
    }
}
