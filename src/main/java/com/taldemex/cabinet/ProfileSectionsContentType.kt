/*
 * Turns a per-item content type function into an index-based one by reading items[index] first; an
 * index outside the list throws.
 */
package com.taldemex.cabinet

class ProfileSectionsContentType : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])

    private val contentType: (Any?) -> Any?
    private val items: List<*>

    constructor(contentType: (Any?) -> Any?, items: List<*>) {
        this.contentType = contentType
        this.items = items
    }
}
