package com.taldemex.cabinet

class MainActivityServicesScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1845x1838x1837x1836x3<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Maps an index to its item's content type; index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
