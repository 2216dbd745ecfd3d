package com.taldemex.cabinet

// Default content type for every item: none.
object ContainerEffectPickerOptionsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
