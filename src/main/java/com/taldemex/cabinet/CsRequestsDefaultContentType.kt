package com.taldemex.cabinet

// Default content type for request rows: none.
object CsRequestsDefaultContentType : Function1<Any?, Any?> {
    /**
     * Returns null for every request row, giving them all one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
