package com.taldemex.cabinet

/**
 * Default per-item content type: always null, so all items share one type.
 */
object MainActivitySocialLinksCardLambdaLambdaLambdaInlinedItemsDefaultClosure1928x1890x1889x1 : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
