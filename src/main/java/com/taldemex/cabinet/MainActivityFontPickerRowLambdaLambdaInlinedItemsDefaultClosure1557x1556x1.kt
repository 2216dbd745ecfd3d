package com.taldemex.cabinet

/**
 * Default content type for every item: null, so all rows share one content type.
 */
object MainActivityFontPickerRowLambdaLambdaInlinedItemsDefaultClosure1557x1556x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
