/*
 * Describes a store by its name, hosts and URL path hints.
 */
package com.taldemex.cabinet

internal data class ShoppingStore(
    val name: String,
    val hosts: List<String>,
    val pathHints: List<String>,
)
