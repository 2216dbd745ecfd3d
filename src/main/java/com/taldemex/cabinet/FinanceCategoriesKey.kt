/*
 * Turns an index into the key of the element at that index, for a keyed lazy list.
 */
package com.taldemex.cabinet

class FinanceCategoriesKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
