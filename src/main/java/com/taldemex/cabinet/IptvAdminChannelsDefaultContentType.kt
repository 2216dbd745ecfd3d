/*
 * The default content type: it gives null for whatever item it receives.
 */
package com.taldemex.cabinet

object IptvAdminChannelsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
