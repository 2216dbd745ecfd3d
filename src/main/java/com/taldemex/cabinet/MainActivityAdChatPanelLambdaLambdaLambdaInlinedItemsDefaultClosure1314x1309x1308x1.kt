package com.taldemex.cabinet

// Default content type: every item gets none.
object MainActivityAdChatPanelLambdaLambdaLambdaInlinedItemsDefaultClosure1314x1309x1308x1 : Function1<Any?, Nothing?> {
    /**
     * Returning null for every item gives all rows the same content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
