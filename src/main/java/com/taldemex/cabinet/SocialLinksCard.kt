/*
 * Draws the links section as two cards fed by the payload's social_links and short_links arrays.
 * In the first card, platform chips write a shared platform state, and the URL field is saved
 * through apiRun inline. Each listed link's delete runs an action object on the composition's
 * scope. In the second card, the slug starts as a random value, and together with the target it
 * goes to a create action. That action also receives the fallback domain, the QR style, the
 * context and the qrUrl and qrBitmap states. Whenever qrBitmap holds a bitmap, the card shows it
 * with qrUrl beneath.
 */
package com.taldemex.cabinet

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The chip order, with the first entry as the starting platform; the names also serve as chip
 * keys, so they must stay distinct.
 */
private val socialPlatforms = listOf("telegram", "instagram", "youtube", "vk", "whatsapp")

/** The fallback host of a short link's public URL when the server names none. */
private const val shortLinkDomain = "cabinet-api.example/s"

/**
 * The client's links: a social link per platform (saved or deleted), and QR short links: a slug and a
 * target make a public URL whose QR code is shown (VIP links get the VIP style); each link is deletable.
 */
@Composable
internal fun SocialLinksCard(token: String, payload: JSONObject?, onMessage: (String) -> Unit, reload: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val socialLinks = payload?.let { objects(arr(it, "social_links")) }.orEmpty()
    val shortLinks = payload?.let { objects(arr(it, "short_links")) }.orEmpty()
    // VIP only when client.is_vip is exactly true; a null payload or client, or a flag that is
    // false or absent, gives Standard. Read at each recomposition and passed to the action when
    // the button is clicked.
    val qrStyle = if (payload?.let { obj(it, "client") }?.optBoolean("is_vip") == true) ShortLinkQrStyle.Vip else ShortLinkQrStyle.Standard
    val platform = remember { mutableStateOf(socialPlatforms.first()) }
    val url = remember { mutableStateOf("") }
    // Generated once when the card enters composition and kept across recompositions.
    val slug = remember { mutableStateOf(randomShortSlug()) }
    val targetUrl = remember { mutableStateOf("") }
    // A blank URL and a null bitmap mean no QR preview is shown until the bitmap state is set.
    val qrUrl = remember { mutableStateOf("") }
    val qrBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // One modifier chain shared by both cards, so they have the same shape, colour and padding.
    val card = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Card).padding(16.dp)
    // Receives the platform list and the platform state shared with the URL field's label and the
    // save call.
    val platformChip = SocialLinksPlatformsItem(socialPlatforms, platform)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(card, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Соцсети", color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.Black)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(
                    socialPlatforms.size,
                    key = SocialLinksPlatformsKey({ it as String }, socialPlatforms),
                    contentType = SocialLinksPlatformsContentType(
                        SocialLinksPlatformsDefaultContentType,
                        socialPlatforms,
                    ),
                ) { index -> platformChip(this, index) }
            }
            // The label shows the raw platform code, e.g. "Ссылка telegram" while the first chip
            // is selected.
            OutlinedTextField(url.value, { url.value = it }, Modifier.fillMaxWidth(), label = { Text("Ссылка ${platform.value}") }, singleLine = true)
            Button(
                onClick = {
                    scope.launch {
                        // The block returns the text handed to apiRun; url is cleared only after
                        // saveSocialLink returns, so a thrown error leaves the typed text in
                        // place.
                        apiRun(onMessage, reload) {
                            // Platform and URL are read when the click runs, and the URL is
                            // trimmed of surrounding spaces.
                            Spi4kaApi.saveSocialLink(token, platform.value, url.value.trim())
                            url.value = ""
                            "Ссылка сохранена"
                        }
                    }
                },
                enabled = url.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Сохранить ссылку") }
            // A plain forEach rather than a lazy list, so every saved link is composed at once
            // inside the card.
            socialLinks.forEach { row ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(row.optString("platform"), color = TextMuted, fontSize = 11.sp)
                        Text(row.optString("url"), color = TextMain, fontSize = 13.sp)
                    }
                    // Each row's delete action receives that row's own object.
                    TextButton(onClick = { scope.launch(block = SocialLinkDeleteAction(onMessage, reload, token, row)) }) {
                        Text("Удалить", color = Red)
                    }
                }
            }
        }
        Column(card, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("QR ссылки", color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.Black)
            OutlinedTextField(slug.value, { slug.value = it }, Modifier.fillMaxWidth(), label = { Text("Короткое имя") }, singleLine = true)
            OutlinedTextField(targetUrl.value, { targetUrl.value = it }, Modifier.fillMaxWidth(), label = { Text("Куда ведёт") }, singleLine = true)
            // Enabled only when both the slug and the target have non-space text.
            Button(
                onClick = {
                    scope.launch(
                        block = ShortLinkCreateAction(onMessage, reload, token, qrStyle, context, slug, targetUrl, shortLinkDomain, qrUrl, qrBitmap),
                    )
                },
                enabled = slug.value.isNotBlank() && targetUrl.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Создать QR") }
            // Shown only once qrBitmap is non-null; the content description carries the public URL
            // for accessibility.
            qrBitmap.value?.let { bitmap ->
                Image(bitmap.asImageBitmap(), contentDescription = "QR ${qrUrl.value}", Modifier.size(220.dp).align(Alignment.CenterHorizontally))
                Text(qrUrl.value, color = Gold, fontSize = 13.sp)
            }
            shortLinks.forEach { row ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(row.optString("public_url"), color = TextMain, fontSize = 13.sp)
                        // The second line joins the target URL and the lifetime label derived from
                        // the row, separated by a middle dot.
                        Text("${row.optString("target_url")} · ${shortLinkRowLifetimeLabel(row)}", color = TextSoft, fontSize = 11.sp)
                    }
                    TextButton(onClick = { scope.launch(block = ShortLinkDeleteAction(onMessage, reload, token, row)) }) {
                        Text("Удалить", color = Red)
                    }
                }
            }
        }
    }
}
