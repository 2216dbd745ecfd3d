package com.taldemex.cabinet

/**
 * Returns null for every item, the default when no content type is given.
 */
object IptvAdminSourcesDefaultContentType : (Any?) -> Nothing? {
    /**
     * The item is ignored, so all sources share one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
