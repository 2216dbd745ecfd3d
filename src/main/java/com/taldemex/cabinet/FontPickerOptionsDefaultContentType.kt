/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.taldemex.cabinet

object FontPickerOptionsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
