/*
 * A content-type function that returns null for every item it receives.
 */
package com.taldemex.cabinet

object IptvAdminActivityFiltersDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
