package com.taldemex.cabinet

/**
 * Returns null for every item, so it stands as the default content type when none is supplied.
 */
object IptvAdminPlayerDevicesDefaultContentType : (Any?) -> Nothing? {
    /**
     * Declared Nothing?, so no other value can be returned.
     */
    override fun invoke(item: Any?): Nothing? = null
}
