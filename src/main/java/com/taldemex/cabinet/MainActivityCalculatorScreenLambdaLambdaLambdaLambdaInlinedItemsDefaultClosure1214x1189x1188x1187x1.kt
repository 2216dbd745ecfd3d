package com.taldemex.cabinet

/**
 * Default key selector: null keys make the lazy list key items by position.
 */
object MainActivityCalculatorScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1214x1189x1188x1187x1 : Function1<Any?, Nothing?> {
    override operator fun invoke(it: Any?): Nothing? = null
}
