/*
 * Returns contentType's result for items[index]; an index outside the list throws.
 */
package com.taldemex.cabinet

class IptvAdminClientSourcesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
