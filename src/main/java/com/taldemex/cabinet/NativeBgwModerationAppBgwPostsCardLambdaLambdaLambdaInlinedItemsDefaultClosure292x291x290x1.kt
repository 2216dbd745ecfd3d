package com.taldemex.cabinet

// Default content type: none.
object NativeBgwModerationAppBgwPostsCardLambdaLambdaLambdaInlinedItemsDefaultClosure292x291x290x1 : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all post rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
