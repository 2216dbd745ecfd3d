/*
 * Wraps the shared server node state as a function that looks up a profile's node through nodeFor.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class VpnAdminNodeForProfile(
    private val serverNodes: MutableState<List<JSONObject>>,
) : (JSONObject?) -> JSONObject? {
    override fun invoke(profile: JSONObject?): JSONObject? = nodeFor(serverNodes, profile)
}
