/*
 * Saves the chosen trust level for a target as a suspend step. The value is read from shared state
 * when the step runs, and trustConfirmed is set only after the server accepts it.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AdPostTrustSave(
    private val onFeedUpdate: (JSONObject) -> Unit,
    private val token: String,
    private val target: Int,
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val trustValue: MutableState<Float>,
    private val trustConfirmed: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // toInt truncates the float, so 73.9f is sent as 73.
            val updated = Spi4kaApi.adTrust(token, target, trustValue.value.toInt())
            onFeedUpdate(updated)
            trustConfirmed.value = true
            onMessage("Доверие подтверждено")
            reload()
        } catch (e: Exception) {
            // Unlike the like and dislike actions, a failure here leaves trustConfirmed unchanged.
            onMessage(e.message ?: "Доверие уже оценено")
        }
    }
}
