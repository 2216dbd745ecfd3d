/*
 * Default content-type function that returns null for every item.
 */
package com.taldemex.cabinet

object ManagedServicesCardServicesDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
