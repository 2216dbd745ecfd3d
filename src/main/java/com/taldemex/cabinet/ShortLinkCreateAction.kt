/*
 * Creates a short link through the API, then shows its public URL as a QR code and clears the form
 * for the next link. The work runs as a block passed to apiRun with the message and reload
 * callbacks, and the block's final string is the success text. The server item, not only the
 * requested style, decides the QR style and the lifetime label.
 */
package com.taldemex.cabinet

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class ShortLinkCreateAction(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val qrStyle: ShortLinkQrStyle,
    private val context: Context,
    private val slugState: MutableState<String>,
    private val targetUrlState: MutableState<String>,
    private val linkDomain: String,
    private val qrUrlState: MutableState<String>,
    private val qrBitmapState: MutableState<Bitmap?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        apiRun(onMessage, reload) {
            val data = Spi4kaApi.createShortLink(token, slugState.value, targetUrlState.value)
            val item = obj(data, "short_link")
            // Fall back to a URL built from the link domain when the server returns no public URL
            val publicUrl = item.optString("public_url").ifBlank { "https://$linkDomain/${slugState.value}" }
            // The style actually applied is derived from the server item with the requested style
            // passed alongside, and it drives both the bitmap and the message label.
            val actualQrStyle = shortLinkQrStyleFor(item, qrStyle)
            qrUrlState.value = publicUrl
            qrBitmapState.value = qrBitmapFor(context, publicUrl, actualQrStyle)
            // The slug is reset only after publicUrl was built, so a fallback URL still uses the
            // slug that was just submitted.
            slugState.value = randomShortSlug()
            targetUrlState.value = ""
            "QR ссылка создана: ${shortLinkQrStyleLabel(actualQrStyle)}, ${shortLinkRowLifetimeLabel(item)}"
        }
    }
}
