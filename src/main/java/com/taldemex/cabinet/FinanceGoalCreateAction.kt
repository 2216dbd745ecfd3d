/*
 * Creates a savings goal of kind "goal" through apiRun, using the title, target and colour states.
 * Afterwards it clears the title and target, keeps the colour, and returns the success text.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FinanceGoalCreateAction(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val goalTitle: MutableState<String>,
    private val goalTarget: MutableState<String>,
    private val color: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        apiRun(onMessage, reload) {
            // A target that does not parse as an Int is sent as 0.
            val target = goalTarget.value.toIntOrNull() ?: 0
            Spi4kaApi.savingsGoal(token, goalTitle.value, target, "goal", color.value)
            goalTitle.value = ""
            goalTarget.value = ""
            "Цель создана"
        }
    }
}
