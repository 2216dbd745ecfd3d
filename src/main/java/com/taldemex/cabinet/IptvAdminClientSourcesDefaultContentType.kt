/*
 * A content-type function that returns null for every item given.
 */
package com.taldemex.cabinet

object IptvAdminClientSourcesDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
