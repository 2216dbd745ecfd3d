/*
 * Returns the key function's result for items[index]; in this file that result may be null.
 */
package com.taldemex.cabinet

class IptvAdminPlayerDevicesKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
