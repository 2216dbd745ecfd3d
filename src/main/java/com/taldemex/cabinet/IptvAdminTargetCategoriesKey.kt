package com.taldemex.cabinet

// Key of the category at the given index of the lazy list.
class IptvAdminTargetCategoriesKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The key must be unique and stable across recompositions, or the lazy list may mix up item
     * state.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
