/*
 * Click handler that passes the link bestLink picks from this source to openNativeUrl, with the
 * given context.
 */
package com.taldemex.cabinet

import android.content.Context
import org.json.JSONObject

internal class IptvAdminSourceOpenClick(
    private val context: Context,
    private val source: JSONObject,
) : () -> Unit {
    override fun invoke() {
        openNativeUrl(context, bestLink(source))
    }
}
