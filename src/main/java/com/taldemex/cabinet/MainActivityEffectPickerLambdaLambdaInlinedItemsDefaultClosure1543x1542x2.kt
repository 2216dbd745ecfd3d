package com.taldemex.cabinet

class MainActivityEffectPickerLambdaLambdaInlinedItemsDefaultClosure1543x1542x2(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    /**
     * Maps a list index to the caller's key for that effect item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
