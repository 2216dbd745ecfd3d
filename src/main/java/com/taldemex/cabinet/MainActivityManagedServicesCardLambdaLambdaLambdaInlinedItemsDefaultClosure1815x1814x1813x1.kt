package com.taldemex.cabinet

object MainActivityManagedServicesCardLambdaLambdaLambdaInlinedItemsDefaultClosure1815x1814x1813x1 : (Any?) -> Nothing? {
    /**
     * Default content type for every item is null, so all items share one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
