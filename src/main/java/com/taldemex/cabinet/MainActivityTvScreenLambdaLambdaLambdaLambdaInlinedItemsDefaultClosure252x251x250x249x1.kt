package com.taldemex.cabinet

// Default content type for list items: none.
object MainActivityTvScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure252x251x250x249x1 : Function1<Any?, Nothing?> {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
