package com.taldemex.cabinet

class MainActivityAdPostCardLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1667x1648x1647x1646x3(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>
) : (Int) -> Any? {
    /**
     * Content type comes from the value at the position, not the position itself.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
