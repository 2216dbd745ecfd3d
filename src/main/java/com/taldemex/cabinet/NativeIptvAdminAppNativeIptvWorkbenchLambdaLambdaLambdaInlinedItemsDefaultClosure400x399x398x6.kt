package com.taldemex.cabinet

/**
 * Maps an index to the key of the item at that position in items.
 */
class NativeIptvAdminAppNativeIptvWorkbenchLambdaLambdaLambdaInlinedItemsDefaultClosure400x399x398x6(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
