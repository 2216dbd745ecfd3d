package com.taldemex.cabinet

/**
 * Default content type that returns null for every item.
 */
object VpnAdminProfilesDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Since Nothing? is a subtype of Any?, this object fits wherever an (Any?) -> Any? is
     * expected.
     */
    override fun invoke(item: Any?): Nothing? = null
}
