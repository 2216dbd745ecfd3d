/*
 * Adds a fixed savings entry of 10000, dated today, to the goal with the given id through apiRun,
 * and returns the success text.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class FinanceGoalTopUpAction(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val goal: JSONObject
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        apiRun(onMessage, reload) {
            Spi4kaApi.savingsEntry(token, goal.optInt("id"), 10000, today(), "Пополнение")
            "Накопление добавлено"
        }
    }
}
