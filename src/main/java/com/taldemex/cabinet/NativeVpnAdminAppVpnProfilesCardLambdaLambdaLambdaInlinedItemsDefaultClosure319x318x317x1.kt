package com.taldemex.cabinet

/**
 * Default key slot that returns null for every item.
 */
object NativeVpnAdminAppVpnProfilesCardLambdaLambdaLambdaInlinedItemsDefaultClosure319x318x317x1 : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
