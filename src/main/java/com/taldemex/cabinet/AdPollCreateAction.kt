/*
 * Suspend action that creates an ad poll from the current question text and the given options,
 * reporting the outcome through onMessage; the scope argument is unused.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdPollCreateAction(
    private val token: String,
    private val options: List<String>,
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val questionState: MutableState<String>,
    private val itemsState: MutableState<List<JSONObject>>,
    private val optionsTextState: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val data = Spi4kaApi.createAdPoll(token, questionState.value, options)
            // Runs only after the call succeeds: the list takes the response's items, inputs
            // clear, then reload; on failure the typed text stays.
            itemsState.value = objects(arr(data, "items")); questionState.value = ""; optionsTextState.value = ""; onMessage("Опрос создан"); reload()
        } catch (e: Exception) {
            onMessage(e.message ?: "Опрос не создан")
        }
    }
}
