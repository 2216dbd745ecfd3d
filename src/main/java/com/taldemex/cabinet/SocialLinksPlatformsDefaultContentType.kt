/*
 * Content-type function that returns null for every item.
 */
package com.taldemex.cabinet

object SocialLinksPlatformsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
