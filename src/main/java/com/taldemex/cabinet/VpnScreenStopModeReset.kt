/*
 * Suspend function that calls Spi4kaApi.vpnSecurityMode with the stored token and the mode
 * "millo_vpn" and returns the resulting JSON.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class VpnScreenStopModeReset(
    private val token: String,
) : suspend (CoroutineScope) -> JSONObject {
    override suspend fun invoke(scope: CoroutineScope): JSONObject {
        return Spi4kaApi.vpnSecurityMode(token, "millo_vpn")
    }
}
