package com.taldemex.cabinet

// Default content type for client rows: none.
object CsClientsDefaultContentType : Function1<Any?, Any?> {
    /**
     * Returns null for every row, so all rows share one content type and any composition can be
     * reused between them.
     */
    override fun invoke(item: Any?): Any? = null
}
