package com.taldemex.cabinet

// Content type of the category at the given index of the lazy list.
class IptvAdminTargetCategoriesContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Indexes items directly, so an index outside the list throws rather than returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
