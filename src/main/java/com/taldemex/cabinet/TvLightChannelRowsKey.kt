/*
 * Looks up the channel at each lazy-list index in channels and returns the wrapped function's key
 * for it.
 */
package com.taldemex.cabinet

import org.json.JSONObject

class TvLightChannelRowsKey(
    private val key: Function1<JSONObject, Any>,
    private val channels: List<JSONObject>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(channels[index])
    }
}
