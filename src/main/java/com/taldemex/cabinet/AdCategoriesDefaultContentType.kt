package com.taldemex.cabinet

/**
 * Returns null for every item, so no item gets a content type of its own.
 */
object AdCategoriesDefaultContentType : (Any?) -> Nothing? {
    /**
     * The item is ignored, so list contents never change the result.
     */
    override fun invoke(@Suppress("unused") item: Any?): Nothing? = null
}
