package com.taldemex.cabinet

/**
 * Default key slot that returns null for every item.
 */
object VpnAdminProfilesDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
