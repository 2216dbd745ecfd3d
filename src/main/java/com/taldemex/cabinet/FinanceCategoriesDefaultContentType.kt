package com.taldemex.cabinet

/**
 * Default content type: null for every element, so all items share one content type.
 */
object FinanceCategoriesDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so every item, null included, maps to null.
     */
    override operator fun invoke(it: Any?): Nothing? = null
}
