package com.taldemex.cabinet

/**
 * Returns null for every item, so all category rows share one content type.
 */
object ProfileTvCategoriesDefaultContentType : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Nothing? = null
}
