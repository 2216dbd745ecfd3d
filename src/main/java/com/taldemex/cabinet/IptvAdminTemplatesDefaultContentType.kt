package com.taldemex.cabinet

/**
 * Content type that always returns null, so every item shares one type.
 */
object IptvAdminTemplatesDefaultContentType : (Any?) -> Any? {
    /**
     * Ignores the item entirely, so null items are accepted too.
     */
    override fun invoke(item: Any?): Any? = null
}
