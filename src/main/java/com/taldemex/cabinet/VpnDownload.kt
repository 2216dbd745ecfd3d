/*
 * Holds a VPN config's file name together with its text content.
 */
package com.taldemex.cabinet

data class VpnDownload(val fileName: String, val content: String)
