package com.taldemex.cabinet

// Default content type: every category item has none.
object IptvAdminTargetCategoriesDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for any item, including null, so all categories share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
