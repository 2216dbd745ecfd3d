package com.taldemex.cabinet

/**
 * Maps an index to the content type of the item at that position in items.
 */
class NativeIptvAdminAppNativeIptvWorkbenchLambdaLambdaLambdaInlinedItemsDefaultClosure400x399x398x7(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
