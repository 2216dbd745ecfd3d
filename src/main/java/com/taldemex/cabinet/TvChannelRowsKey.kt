/*
 * Gives the list key of the channel-row item at a given index.
 */
package com.taldemex.cabinet

class TvChannelRowsKey(private val key: (item: Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items.get(index))
    }
}
