/*
 * Adapts an item-based content-type function to an index-based one by looking up items[index].
 */
package com.taldemex.cabinet

class SocialLinksPlatformsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
