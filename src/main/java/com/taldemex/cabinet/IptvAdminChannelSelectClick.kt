/*
 * Binds one channel object to its select callback, handing it over whenever this no-argument
 * function is invoked.
 */
package com.taldemex.cabinet

import org.json.JSONObject

internal class IptvAdminChannelSelectClick(
    private val onChannelSelect: (JSONObject) -> Unit,
    private val channel: JSONObject,
) : () -> Unit {
    override fun invoke() = onChannelSelect(channel)
}
