/*
 * Content-type function that gives null for every star item.
 */
package com.taldemex.cabinet

object AdPostStarsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
