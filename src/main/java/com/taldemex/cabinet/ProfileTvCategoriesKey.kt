package com.taldemex.cabinet

/**
 * Maps a list index to the key computed for the string at that index.
 */
class ProfileTvCategoriesKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
