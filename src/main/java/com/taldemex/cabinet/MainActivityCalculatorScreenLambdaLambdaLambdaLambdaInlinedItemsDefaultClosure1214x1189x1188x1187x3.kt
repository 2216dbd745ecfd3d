package com.taldemex.cabinet

class MainActivityCalculatorScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1214x1189x1188x1187x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    /**
     * Adapts the per-element content-type function to an index lookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
