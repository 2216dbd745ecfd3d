package com.taldemex.cabinet

object MainActivityProfileScreenLambdaLambdaLambdaInlinedItemsDefaultClosure2261x2140x2139x1 : (Any?) -> Any? {
    /**
     * Default contentType for items: every row returns null, so all rows share one content type.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
