package com.taldemex.cabinet

class MainActivityAdPostCardLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1667x1648x1647x1646x2(
    private val key: (Int) -> Any,
    private val items: List<Int>
) : (Int) -> Any {
    /**
     * Maps a list position to the key of the value stored there; an index past items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
