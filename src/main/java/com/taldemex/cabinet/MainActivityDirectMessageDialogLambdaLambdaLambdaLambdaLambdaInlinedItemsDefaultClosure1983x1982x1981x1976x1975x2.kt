package com.taldemex.cabinet

/**
 * Maps a list index to the caller's key for the item at that index.
 */
class MainActivityDirectMessageDialogLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1983x1982x1981x1976x1975x2(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    /**
     * Throws if index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
