package com.taldemex.cabinet

/**
 * Maps an index to the key of the item at that position in items.
 */
class IptvAdminSourcesKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, and the key lambda also receives null items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
