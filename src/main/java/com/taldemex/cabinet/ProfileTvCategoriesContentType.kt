/*
 * Maps a list index to the content type computed for the string at that index.
 */
package com.taldemex.cabinet

class ProfileTvCategoriesContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
