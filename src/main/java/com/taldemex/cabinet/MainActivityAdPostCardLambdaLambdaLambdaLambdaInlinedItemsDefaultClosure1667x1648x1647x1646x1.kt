package com.taldemex.cabinet

/**
 * Content-type lookup that gives null for every item, so all rows share one type.
 */
object MainActivityAdPostCardLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1667x1648x1647x1646x1 : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
