/*
 * Deletes one expense category by handing a FinanceCategoryDeleteRequest to apiRun together with
 * onMessage and reload. The request object makes the server call and resets the selection, and its
 * returned string is the outcome text.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class FinanceCategoryDeleteAction(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val cat: JSONObject,
    private val selectedCategoryId: MutableIntState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        apiRun(onMessage, reload, FinanceCategoryDeleteRequest(token, cat, selectedCategoryId))
    }
}
