/*
 * A content-type function that answers null for any item passed in.
 */
package com.taldemex.cabinet

object IptvAdminCategoriesDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
