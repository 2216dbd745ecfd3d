/*
 * Passes the stored token and chosen mode to Spi4kaApi.vpnSecurityMode when invoked, returning its
 * JSON reply.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Переключает режим безопасности VPN на nextMode.
internal class VpnScreenSecurityModeSave(
    private val token: String,
    private val nextMode: String
) : suspend (CoroutineScope) -> JSONObject {
    override suspend fun invoke(scope: CoroutineScope): JSONObject {
        // The reset classes make this same call with a fixed mode.
        return Spi4kaApi.vpnSecurityMode(token, nextMode)
    }
}
