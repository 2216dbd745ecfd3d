/*
 * Content-type function that gives null for every item, whatever it holds.
 */
package com.taldemex.cabinet

object ServicesScreenRequestsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
