package com.taldemex.cabinet

// Default content type: none.
object FinanceChannelsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? {
        // Ignores the item, so null and non-null items alike map to null.
        return null
    }
}
