/*
 * Handles a click in the light channel list. It sets the name and stream URL from the channel and
 * turns on autoplay only for a non-blank URL. It then shows a message, without persisting
 * anything.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class TvLightChannelSelectClick(private val channel: JSONObject, private val player: JSONObject, private val onMessage: (String) -> Unit, private val selectedName: MutableState<String>, private val selectedUrl: MutableState<String>, private val autoplay: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        selectedName.value = channel.optString("name")
        selectedUrl.value = channel.channelStreamUrl(player)
        autoplay.value = selectedUrl.value.isNotBlank()
        onMessage("Канал открыт")
    }
}
