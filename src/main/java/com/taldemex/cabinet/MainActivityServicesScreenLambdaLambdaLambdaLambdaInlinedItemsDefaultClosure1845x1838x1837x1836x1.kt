package com.taldemex.cabinet

object MainActivityServicesScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1845x1838x1837x1836x1 : (Any?) -> Nothing? {
    /**
     * Always null, so every item gets the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
