/*
 * Passes each lazy-list index through items before calling the wrapped content-type function.
 */
package com.taldemex.cabinet

class TvLightCategoryChipsContentType(
    private val contentType: Function1<Int, Any?>,
    private val items: List<Int>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
