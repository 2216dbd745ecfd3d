/*
 * Sends the fixed-mode request for the stored token when invoked and hands back the JSON reply.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Перед запуском WireGuard сбрасывает режим на "millo_vpn".
internal class VpnScreenStartModeReset(
    private val token: String
) : suspend (CoroutineScope) -> JSONObject {
    override suspend fun invoke(scope: CoroutineScope): JSONObject {
        // This is the same request that VpnScreenForpostReset makes.
        return Spi4kaApi.vpnSecurityMode(token, "millo_vpn")
    }
}
