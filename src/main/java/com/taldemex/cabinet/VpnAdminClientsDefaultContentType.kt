package com.taldemex.cabinet

// Default content type for client list items: none.
object VpnAdminClientsDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null means every row shares one content type, so rows can be reused for one
     * another.
     */
    override fun invoke(item: Any?): Any? = null
}
