package com.taldemex.cabinet

import android.content.Context
import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.security.SecureRandom
import org.json.JSONObject

/**
 * The styles a short link's QR code is drawn in; the server names them in a link's qr_style.
 */
internal enum class ShortLinkQrStyle {
    Standard,
    Vip,
    Verified
}

/** The style the server gave [item] in its qr_style, else [requested]. */
internal fun shortLinkQrStyleFor(item: JSONObject, requested: ShortLinkQrStyle): ShortLinkQrStyle =
    ShortLinkQrStyle.entries.firstOrNull { it.name.equals(item.optString("qr_style"), ignoreCase = true) } ?: requested

internal fun shortLinkQrStyleLabel(style: ShortLinkQrStyle): String = when (style) {
    ShortLinkQrStyle.Standard -> "обычный QR"
    ShortLinkQrStyle.Vip -> "VIP QR"
    ShortLinkQrStyle.Verified -> "проверенный QR"
}

/** How long a short link lives: until its expires_at date, or without end when it has none. */
internal fun shortLinkRowLifetimeLabel(item: JSONObject): String =
    item.optString("expires_at").takeUnless { item.isNull("expires_at") || it.isBlank() }?.let { "до ${it.take(10)}" } ?: "бессрочно"

private val slugRandom = SecureRandom()

/** A fresh slug for a short link: eight lowercase letters and digits. */
internal fun randomShortSlug(): String = String(CharArray(8) { "abcdefghijklmnopqrstuvwxyz0123456789"[slugRandom.nextInt(36)] })

/** The QR code of [url], 220 dp square, dark modules in the style's colour on white. */
internal fun qrBitmapFor(context: Context, url: String, style: ShortLinkQrStyle): Bitmap {
    val size = (220 * context.resources.displayMetrics.density).toInt()
    val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 2))
    val dark = when (style) {
        ShortLinkQrStyle.Standard -> 0xFF000000.toInt()
        ShortLinkQrStyle.Vip -> 0xFF5C4300.toInt()
        ShortLinkQrStyle.Verified -> 0xFF0B3D91.toInt()
    }
    val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) dark else 0xFFFFFFFF.toInt() }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
