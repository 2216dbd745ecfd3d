/*
 * Click handler that stores the device's id field in selectedDeviceId; a missing id stores 0
 * through optInt.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import org.json.JSONObject

internal class IptvAdminPlayerDeviceSelectClick(
    private val device: JSONObject,
    private val selectedDeviceId: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        selectedDeviceId.intValue = device.optInt("id")
    }
}
