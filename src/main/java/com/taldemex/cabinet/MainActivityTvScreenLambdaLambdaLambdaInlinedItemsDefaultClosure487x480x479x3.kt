package com.taldemex.cabinet

class MainActivityTvScreenLambdaLambdaLambdaInlinedItemsDefaultClosure487x480x479x3(
    private val contentType: Function1<Int, Any?>,
    private val items: List<Int>,
) : Function1<Int, Any?> {
    /**
     * As with the key, the content type is looked up for the entry that the row at this position
     * shows.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
