/*
 * Deletes one client through the API, then brings the screen's shared Compose state back in line
 * with the server. The action runs as a suspend function. It holds busy for the whole run, drops
 * the id from the multi-selection and resets the editor when the deleted client is the open one.
 * It then reloads the lists with refreshAll. Every outcome ends in a message for the UI, and busy
 * is cleared in finally.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Holds the state holders themselves rather than their values, so every write below reaches the
 * composables that read them.
 */
internal class CuClientDeleteAction(
    private val api: CuApi,
    private val token: String,
    private val id: Int,
    private val busy: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Int>>,
    private val selectedId: MutableIntState,
    private val workspace: MutableState<JSONObject?>,
    private val fullName: MutableState<String>,
    private val displayName: MutableState<String>,
    private val phone: MutableState<String>,
    private val email: MutableState<String>,
    private val segment: MutableState<String>,
    private val status: MutableState<String>,
    private val registrationSource: MutableState<String>,
    private val tier: MutableState<String>,
    private val verified: MutableState<Boolean>,
    private val moderator: MutableState<Boolean>,
    private val linksAllowed: MutableState<Boolean>,
    private val trust: MutableState<String>,
    private val postLimit: MutableState<String>,
    private val textLimit: MutableState<String>,
    private val notes: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val user: MutableState<JSONObject?>,
    private val query: MutableState<String>,
    private val baseFilter: MutableState<String>,
    private val statusFilter: MutableState<String>,
    private val accounts: MutableState<List<JSONObject>>,
    private val clients: MutableState<List<JSONObject>>,
    private val message: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            // If this throws, nothing below runs: selection, form and lists stay as they were and
            // only the error message changes.
            api.deleteClient(token, id)
            // Set minus is a no-op when id is absent, e.g. {3, 7} - 7 gives {3}.
            selectedIds.value = selectedIds.value - id
            // The open client was deleted: clear the edit form.
            if (selectedId.intValue == id) {
                fillCuWorkbenchClient(
                    selectedId, workspace, fullName, displayName, phone, email, segment, status, registrationSource, tier, verified, moderator, linksAllowed, trust, postLimit, textLimit, notes, newPassword, null,
                )
            }
            // Runs after the local clean-up. If it fails, the id stays out of the selection but
            // the user sees the refresh error instead of the success text.
            refreshAll(
                api,
                token,
                user,
                query,
                baseFilter,
                statusFilter,
                accounts,
                clients,
                selectedId,
                workspace,
                fullName,
                displayName,
                phone,
                email,
                segment,
                status,
                registrationSource,
                tier,
                verified,
                moderator,
                linksAllowed,
                trust,
                postLimit,
                textLimit,
                notes,
                newPassword,
            )
            message.value = "Клиент удален."
        } catch (error: Exception) {
            // The fixed text is used only when the exception has no message.
            message.value = error.message ?: "Ошибка удаления"
        } finally {
            busy.value = false
        }
    }
}
