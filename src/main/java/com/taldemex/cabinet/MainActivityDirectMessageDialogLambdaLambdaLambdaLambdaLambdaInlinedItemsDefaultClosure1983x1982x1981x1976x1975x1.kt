package com.taldemex.cabinet

// Default content type: no item has one.
object MainActivityDirectMessageDialogLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1983x1982x1981x1976x1975x1 : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
