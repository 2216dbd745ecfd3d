package com.taldemex.cabinet

/**
 * Default key selector returning null, so items are keyed by position.
 */
object ColorPickerOptionsDefaultContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(it: Any?): Nothing? = null
}
