package com.taldemex.cabinet

// Default content type: none.
object NativeBgwModerationAppBgwClientsCardLambdaLambdaLambdaInlinedItemsDefaultClosure344x343x342x1 : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all client rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
