package com.taldemex.cabinet

/**
 * Gives null for every item, so rows carry no content type.
 */
object MainActivityAdScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1293x1267x1266x1265x1 : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
