package com.taldemex.cabinet

/**
 * Maps a list index to the content type of the item at that index.
 */
class MainActivityDirectMessageDialogLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1983x1982x1981x1976x1975x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
