package com.taldemex.cabinet

/**
 * Default content type for every item: null, so all rows share one content type.
 */
object MainActivityFrameStylePickerRowLambdaLambdaInlinedItemsDefaultClosure1562x1561x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
