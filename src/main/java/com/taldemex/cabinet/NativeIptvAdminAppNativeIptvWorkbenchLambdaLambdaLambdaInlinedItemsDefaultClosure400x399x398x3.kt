package com.taldemex.cabinet

/**
 * Adapts a per-item content type function to the index-based form over the captured list.
 */
class NativeIptvAdminAppNativeIptvWorkbenchLambdaLambdaLambdaInlinedItemsDefaultClosure400x399x398x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
