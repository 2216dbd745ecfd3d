package com.taldemex.cabinet

class MainActivitySocialLinksCardLambdaLambdaLambdaInlinedItemsDefaultClosure1928x1890x1889x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Resolves content type by index; throws if index is outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
