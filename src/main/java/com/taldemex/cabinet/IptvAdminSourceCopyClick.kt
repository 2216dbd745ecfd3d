/*
 * Click handler that passes the link bestLink picks from this source to copyNativeText, with the
 * given context.
 */
package com.taldemex.cabinet

import android.content.Context
import org.json.JSONObject

internal class IptvAdminSourceCopyClick(
    private val context: Context,
    private val source: JSONObject,
) : () -> Unit {
    override fun invoke() {
        copyNativeText(context, bestLink(source))
    }
}
