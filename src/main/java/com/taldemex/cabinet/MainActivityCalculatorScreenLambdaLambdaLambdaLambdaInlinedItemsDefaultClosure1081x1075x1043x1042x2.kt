package com.taldemex.cabinet

class MainActivityCalculatorScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1081x1075x1043x1042x2(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Maps a list position to its item's key; index must be within items.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
