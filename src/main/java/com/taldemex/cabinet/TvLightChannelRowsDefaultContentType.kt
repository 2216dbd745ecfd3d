/*
 * Content-type function that returns null for every item it receives.
 */
package com.taldemex.cabinet

object TvLightChannelRowsDefaultContentType : Function1<Any, Nothing?> {
    override fun invoke(item: Any): Nothing? {
        return null
    }
}
