/*
 * Gives the content type of the item at a given list index.
 */
package com.taldemex.cabinet

class TvCategoryChipsContentType(private val contentType: (item: Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
