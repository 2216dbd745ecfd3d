/*
 * Maps an index to the key of items[index] through the given function.
 */
package com.taldemex.cabinet

class FinanceEntriesKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
