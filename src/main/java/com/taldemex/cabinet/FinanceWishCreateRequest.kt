/*
 * Creates a savings goal of kind "wish" from the form states, sending a non-numeric target as 0.
 * After the call returns, it clears the title and target, keeps the colour, and returns the
 * success text.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal class FinanceWishCreateRequest(
    private val token: String,
    private val goalTitle: MutableState<String>,
    private val goalTarget: MutableState<String>,
    private val color: MutableState<String>
) : suspend () -> String {
    override suspend fun invoke(): String {
        val target = goalTarget.value.toIntOrNull() ?: 0
        Spi4kaApi.savingsGoal(token, goalTitle.value, target, "wish", color.value)
        goalTitle.value = ""
        goalTarget.value = ""
        return "Желание создано"
    }
}
