/*
 * A content-type function that returns null for any item.
 */
package com.taldemex.cabinet

object IptvAdminClientsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
