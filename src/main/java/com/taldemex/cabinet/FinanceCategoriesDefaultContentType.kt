package com.taldemex.cabinet

/**
 * Default key selector: returning null for every element lets the lazy list fall back to
 * index-based keys.
 */
object FinanceCategoriesDefaultContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(it: Any?): Nothing? = null
}
