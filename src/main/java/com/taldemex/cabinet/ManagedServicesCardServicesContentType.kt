/*
 * Maps a list index to its item's content type using the given contentType function.
 */
package com.taldemex.cabinet

class ManagedServicesCardServicesContentType(
    private val contentType: ((Any?) -> Any?),
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
