/*
 * Content-type function that returns null for every item it receives.
 */
package com.taldemex.cabinet

object MobicombCatalogPhonesDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
