package com.taldemex.cabinet

// Default content type: no item has one.
object EffectPickerOptionsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all effect rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
