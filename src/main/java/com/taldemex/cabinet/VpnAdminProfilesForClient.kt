/*
 * Exposes profilesFor over the shared profiles state as a plain (Int) -> List<JSONObject> function
 * value.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class VpnAdminProfilesForClient(
    private val profiles: MutableState<List<JSONObject>>
) : (Int) -> List<JSONObject> {
    override fun invoke(clientId: Int): List<JSONObject> = profilesFor(profiles, clientId)
}
