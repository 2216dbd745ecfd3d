package com.taldemex.cabinet

// Default content type: no item has one.
object DirectMessagesDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
