/*
 * Creates a wish by running a FinanceWishCreateRequest through apiRun with the message and reload
 * callbacks. The request reads the title, target and colour states, and clears the title and
 * target.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FinanceWishCreateAction(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val goalTitle: MutableState<String>,
    private val goalTarget: MutableState<String>,
    private val color: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        apiRun(onMessage, reload, FinanceWishCreateRequest(token, goalTitle, goalTarget, color))
    }
}
