/*
 * Content type function that ignores its item and always returns null.
 */
package com.taldemex.cabinet

object ProfileSectionsDefaultContentType : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Nothing? = null
}
