/*
 * Click handler that launches a coroutine on the given scope. That coroutine deletes the entry by
 * its id through apiRun, which receives the success text and the reload callback.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class FinanceEntryDeleteClick(
    private val scope: CoroutineScope,
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val entry: JSONObject
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            apiRun(onMessage, reload) {
                Spi4kaApi.deleteExpenseEntry(token, entry.optInt("id"))
                "Операция удалена"
            }
        }
    }
}
