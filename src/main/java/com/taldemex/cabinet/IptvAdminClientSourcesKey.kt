/*
 * Returns the key function's value for the item at the given index.
 */
package com.taldemex.cabinet

class IptvAdminClientSourcesKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
