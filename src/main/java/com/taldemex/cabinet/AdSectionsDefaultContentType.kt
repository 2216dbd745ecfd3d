/*
 * Content-type function that gives null for every section item.
 */
package com.taldemex.cabinet

object AdSectionsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
