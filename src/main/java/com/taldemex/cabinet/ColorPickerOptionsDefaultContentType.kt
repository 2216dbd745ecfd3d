package com.taldemex.cabinet

/**
 * Default content type for every item: null, so all colour chips share one content type.
 */
object ColorPickerOptionsDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * The argument is ignored, so items of any type are accepted.
     */
    override operator fun invoke(it: Any?): Nothing? = null
}
