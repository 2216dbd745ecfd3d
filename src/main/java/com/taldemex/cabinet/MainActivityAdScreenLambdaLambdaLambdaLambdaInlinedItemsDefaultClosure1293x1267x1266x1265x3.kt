package com.taldemex.cabinet

/**
 * Maps a list position to the content type by applying the given function to the item there, so
 * the index must lie within items.
 */
class MainActivityAdScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1293x1267x1266x1265x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
