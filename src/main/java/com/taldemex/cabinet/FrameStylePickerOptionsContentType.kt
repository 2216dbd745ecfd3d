/*
 * Turns a content-type function over pairs into one over list indexes by looking up items[index].
 */
package com.taldemex.cabinet

class FrameStylePickerOptionsContentType(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
