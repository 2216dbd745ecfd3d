package com.taldemex.cabinet

class MainActivityCalculatorScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1214x1189x1188x1187x2(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any> {
    /**
     * Adapts the per-element key function to an index lookup.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
