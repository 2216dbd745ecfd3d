package com.taldemex.cabinet

// Default content type: every item gets none.
object AdChatMessagesDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Returning null for every item gives all rows the same content type.
     */
    override fun invoke(item: Any?): Nothing? {
        // The item is ignored, so list contents never change this result.
        return null
    }
}
