/*
 * Returns contentType's value for the item at the given index; an out-of-range index throws.
 */
package com.taldemex.cabinet

class IptvAdminSourcesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
