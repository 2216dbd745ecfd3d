/*
 * Passes each lazy-list index through items before calling the wrapped key function.
 */
package com.taldemex.cabinet

class TvLightCategoryChipsKey(
    private val key: Function1<Int, Any>,
    private val items: List<Int>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
