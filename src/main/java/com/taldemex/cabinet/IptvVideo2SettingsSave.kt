/*
 * Suspend block that sends the next player settings with the token through
 * Spi4kaApi.playerSettings and returns the resulting JSON.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class IptvVideo2SettingsSave(
    private val token: String,
    private val next: JSONObject
) : suspend (CoroutineScope) -> JSONObject {
    override suspend fun invoke(scope: CoroutineScope): JSONObject = Spi4kaApi.playerSettings(token, next)
}
