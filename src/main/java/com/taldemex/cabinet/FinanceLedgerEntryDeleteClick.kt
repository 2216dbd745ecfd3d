/*
 * Click handler that forwards the entry and its captured context to deleteEntry, which does the
 * removal. The context is the current object, preferences, owner key, unlocked-PIN and data
 * states, and the message callback.
 */
package com.taldemex.cabinet

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class FinanceLedgerEntryDeleteClick(
    private val entry: JSONObject,
    private val current: JSONObject,
    private val prefs: SharedPreferences,
    private val ownerKey: String,
    private val onMessage: (String) -> Unit,
    private val unlockedPin: MutableState<String>,
    private val data: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        deleteEntry(current, prefs, ownerKey, onMessage, unlockedPin, data, entry)
    }
}
