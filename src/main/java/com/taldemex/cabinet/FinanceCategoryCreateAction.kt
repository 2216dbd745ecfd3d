/*
 * Creates an expense category from the entered name and color by calling Spi4kaApi.expenseCategory
 * inside apiRun, with onMessage and reload. The last string of the block is its result.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FinanceCategoryCreateAction(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val categoryName: MutableState<String>,
    private val color: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        apiRun(onMessage, reload) {
            Spi4kaApi.expenseCategory(token, categoryName.value, color.value)
            // Only the name is cleared after a successful create; the chosen color stays for the
            // next category.
            categoryName.value = ""
            "Категория создана"
        }
    }
}
