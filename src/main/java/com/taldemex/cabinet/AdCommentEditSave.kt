/*
 * Saves an edited ad comment. It sends the row's id and the current editBodyState text, passes the
 * answer to onFeedUpdate, closes editing, confirms and reloads; any exception is reported through
 * onMessage instead.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdCommentEditSave(
    private val onFeedUpdate: (JSONObject) -> Unit,
    private val token: String,
    private val row: JSONObject,
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val editBodyState: MutableState<String>,
    private val editingState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The text is read once, when the call starts.
            val data = Spi4kaApi.updateAdComment(
                token,
                row.optInt("id"),
                editBodyState.value,
            )
            onFeedUpdate(data)
            // This is set only after the server accepts the edit, so a failure leaves the editor
            // open.
            editingState.value = false
            onMessage("Комментарий обновлён")
            // reload runs last and only on success; on failure editBodyState is left untouched.
            reload()
        } catch (error: Exception) {
            onMessage(
                error.message ?: "Комментарий не обновлён",
            )
        }
    }
}
