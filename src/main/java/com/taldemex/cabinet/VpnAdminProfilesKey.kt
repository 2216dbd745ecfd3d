/*
 * Turns a per-item key function into an index-based key lookup.
 */
package com.taldemex.cabinet

class VpnAdminProfilesKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
