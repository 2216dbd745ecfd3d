/*
 * Fetches the cabinet VPN config with a GET through Spi4kaApi.raw, sending no body.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope

internal class Spi4kaApiVpnConfigRequest(
    private val token: String
) : suspend (CoroutineScope) -> String {
    /**
     * The reply string is returned as is, without JSON parsing; the last argument lists plain
     * text, octet-stream and any type.
     */
    override suspend fun invoke(scope: CoroutineScope): String =
        Spi4kaApi.raw(
            "GET",
            "/api/v1/cabinet/vpn/config",
            token,
            null,
            "text/plain, application/octet-stream, */*"
        )
}
