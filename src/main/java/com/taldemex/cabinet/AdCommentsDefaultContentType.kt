package com.taldemex.cabinet

// Default content type for lazy items: always null.
object AdCommentsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(value: Any?): Nothing? {
        // The value is ignored, so list contents never change this result.
        return null
    }
}
