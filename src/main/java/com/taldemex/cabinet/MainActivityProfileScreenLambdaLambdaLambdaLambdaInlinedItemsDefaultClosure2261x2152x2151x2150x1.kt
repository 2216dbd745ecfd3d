package com.taldemex.cabinet

object MainActivityProfileScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure2261x2152x2151x2150x1 : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Nothing? = null
}
