/*
 * Wraps one Spi4kaApi security-mode request for the stored token as a suspend function returning
 * the JSON reply.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Сбрасывает VPN у Форпоста: запрашивает режим "millo_vpn".
internal class VpnScreenForpostReset(
    private val token: String
) : suspend (CoroutineScope) -> JSONObject {
    /**
     * The scope argument goes unused.
     */
    override suspend fun invoke(scope: CoroutineScope): JSONObject {
        return Spi4kaApi.vpnSecurityMode(token, "millo_vpn")
    }
}
