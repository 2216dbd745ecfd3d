package com.taldemex.cabinet

class MainActivityAdScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1293x1267x1266x1265x2<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Key of the element at index; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
