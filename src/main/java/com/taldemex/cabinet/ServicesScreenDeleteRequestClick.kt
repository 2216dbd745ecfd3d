package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Starts the request for the row's id; rows without a positive id are ignored.
internal class ServicesScreenDeleteRequestClick(
    private val row: JSONObject,
    private val scope: CoroutineScope,
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
) : () -> Unit {
    override fun invoke() {
        // optInt yields 0 when "id" is missing or not numeric, so such rows, like negative ids,
        // never launch a request.
        row.optInt("id").takeIf { it > 0 }?.let { id ->
            scope.launch {
                // Runs in the given scope, so cancelling that scope also cancels a pending delete.
                apiRun(onMessage = onMessage, reload = reload, ServicesScreenDeleteRequestAction(token, id))
            }
        }
    }
}
