package com.taldemex.cabinet

// Default content type: none.
object BgwPostsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all post rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? {
        // The Nothing? return type allows null as the only result.
        return null
    }
}
