/*
 * Posts the draft in comment, with an optional reply target, against the post's id, and passes the
 * server's returned object to onFeedUpdate. After a successful call it clears the draft and reply
 * state, reports success and calls reload. Any exception is only reported through onMessage. The
 * CoroutineScope argument goes unused.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdCommentAddAction(
    private val onFeedUpdate: (JSONObject) -> Unit,
    private val token: String,
    private val post: JSONObject,
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val comment: MutableState<String>,
    private val replyToCommentId: MutableState<Int?>,
    private val replyLabel: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val content = comment.value
            val replyId = replyToCommentId.value
            val updated = Spi4kaApi.adComment(token, post.optInt("id"), content, replyId)
            onFeedUpdate(updated)
            // The reset runs only after adComment returns. If that call throws, control jumps past
            // it, so the text and reply target stay in place for a retry.
            comment.value = ""
            replyToCommentId.value = null
            replyLabel.value = ""
            onMessage("Комментарий добавлен")
            reload()
        } catch (error: Exception) {
            // A null exception message falls back to a fixed failure text.
            onMessage(error.message ?: "Комментарий не добавлен")
        }
    }
}
