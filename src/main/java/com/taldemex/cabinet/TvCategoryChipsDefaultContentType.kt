package com.taldemex.cabinet

// Default content type for list items: none.
object TvCategoryChipsDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(it: Any?): Nothing? {
        // Because the type is always null, any slot can be reused for any chip.
        return null
    }
}
