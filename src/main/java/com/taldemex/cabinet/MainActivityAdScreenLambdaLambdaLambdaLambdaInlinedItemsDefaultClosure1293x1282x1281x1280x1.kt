package com.taldemex.cabinet

/**
 * Returns null for every item, so no item gets a key or content type of its own.
 */
object MainActivityAdScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1293x1282x1281x1280x1 : (Any?) -> Nothing? {
    override fun invoke(@Suppress("unused") item: Any?): Nothing? = null
}
