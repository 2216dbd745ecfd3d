package com.taldemex.cabinet

// Default content type for service rows: none.
object CsServicesDefaultContentType : Function1<Any?, Any?> {
    /**
     * Returns null for every service row, so all rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
