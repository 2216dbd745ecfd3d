package com.taldemex.cabinet

// Default content type for lazy items: always null.
object MainActivityAdCommentsDialogLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1763x1762x1761x1753x1752x1 : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(value: Any?): Nothing? {
        return null
    }
}
