/*
 * Looks up the channel at each index in channels and passes it to the wrapped content-type
 * function.
 */
package com.taldemex.cabinet

import org.json.JSONObject

class TvLightChannelRowsContentType(
    private val contentType: Function1<JSONObject, Any?>,
    private val channels: List<JSONObject>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(channels[index])
    }
}
