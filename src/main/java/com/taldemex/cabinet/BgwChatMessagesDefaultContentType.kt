package com.taldemex.cabinet

// Default content type: none.
object BgwChatMessagesDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all rows share one content type and any layout can be reused
     * for any row.
     */
    override fun invoke(item: Any?): Nothing? {
        // The Nothing? return type allows null as the only result.
        return null
    }
}
