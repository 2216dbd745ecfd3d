/*
 * Applies contentType to the item at the given index; an index outside the list throws.
 */
package com.taldemex.cabinet

class IptvAdminPlayerDevicesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
