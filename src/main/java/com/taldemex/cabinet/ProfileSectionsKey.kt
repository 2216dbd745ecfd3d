/*
 * Turns an item key function into an index-based one by reading items[index] first.
 */
package com.taldemex.cabinet

class ProfileSectionsKey : (Int) -> Any {
    override operator fun invoke(index: Int) = key(items[index])

    private val key: (Any?) -> Any
    private val items: List<*>

    constructor(key: (Any?) -> Any, items: List<*>) {
        this.key = key
        this.items = items
    }
}
