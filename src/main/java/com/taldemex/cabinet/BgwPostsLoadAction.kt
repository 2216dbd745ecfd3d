/*
 * Fetches the post list and replaces posts only when the request succeeds. On failure the old list
 * stays, the message shows the error, and busy is cleared in either case.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Reloads the post list using the current status filter and search query. */
internal class BgwPostsLoadAction(
    private val api: BgwApi,
    private val token: String,
    private val busy: MutableState<Boolean>,
    private val postStatus: MutableState<String>,
    private val postQuery: MutableState<String>,
    private val posts: MutableState<List<JSONObject>>,
    private val message: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            // The filter values are read when the action runs, not when it is built, so edits made
            // after construction are used.
            posts.value = api.posts(token, postStatus.value, postQuery.value)
            message.value = "Посты обновлены."
        } catch (e: Exception) {
            message.value = e.message ?: "Ошибка постов"
        } finally {
            busy.value = false
        }
    }
}
