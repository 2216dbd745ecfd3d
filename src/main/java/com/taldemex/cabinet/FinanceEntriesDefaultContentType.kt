package com.taldemex.cabinet

/**
 * Default key selector: null keys make the lazy list key items by position.
 */
object FinanceEntriesDefaultContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(it: Any?): Nothing? = null
}
