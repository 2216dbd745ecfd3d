package com.taldemex.cabinet

/**
 * Returns null for every item, so no item gets a key or content type of its own.
 */
object MainActivityAdScreenLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1293x1292x1291x1290x1289x1 : (Any?) -> Nothing? {
    override fun invoke(@Suppress("unused") item: Any?): Nothing? = null
}
