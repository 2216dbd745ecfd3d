/*
 * Turns a per-item content-type function into an index-based lookup over items.
 */
package com.taldemex.cabinet

class VpnAdminProfilesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
