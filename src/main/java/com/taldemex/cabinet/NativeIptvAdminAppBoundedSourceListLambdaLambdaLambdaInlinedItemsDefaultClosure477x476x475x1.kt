package com.taldemex.cabinet

/**
 * Default content type for the source list: null for every item.
 */
object NativeIptvAdminAppBoundedSourceListLambdaLambdaLambdaInlinedItemsDefaultClosure477x476x475x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
