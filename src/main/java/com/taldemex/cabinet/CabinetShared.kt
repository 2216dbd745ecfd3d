package com.taldemex.cabinet

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

// Colours of the client cabinet: light text on dark cards, gold for the accent.
internal val TextMain = Color(0xFFF4EFE3)
internal val TextMuted = Color(0xFFB8B1A2)
internal val TextSoft = Color(0xFF8C8679)
internal val Gold = Color(0xFFD6AE45)
internal val Red = Color(0xFFE5534B)
internal val Card = Color(0xFF18181D)
internal val CardSoft = Color(0xFF24242B)
internal val FieldBorder = Color(0xFF3B3B44)
internal val OnAccent = Color(0xFF1B1507)
internal val GoldBrush = Brush.linearGradient(listOf(Color(0xFFF2D27C), Gold, Color(0xFFB2861F)))

/** The array under [key], empty when the key is missing or holds no array. */
internal fun arr(source: JSONObject, key: String): JSONArray = source.optJSONArray(key) ?: JSONArray()

/** The object under [key], empty when the key is missing or holds no object. */
internal fun obj(source: JSONObject, key: String): JSONObject = source.optJSONObject(key) ?: JSONObject()

/**
 * Runs a cabinet action: its returned text goes to [onMessage] and the cabinet reloads; a failure
 * shows the error's text and reloads nothing.
 */
internal suspend fun apiRun(onMessage: (String) -> Unit, reload: () -> Unit, block: suspend () -> String) {
    try {
        onMessage(block())
        reload()
    } catch (e: Exception) {
        onMessage(e.message ?: "Не удалось выполнить запрос")
    }
}

/** A selectable pill: gold when selected. */
@Composable
internal fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) GoldBrush else Brush.linearGradient(listOf(CardSoft, Card)))
            .border(1.dp, if (selected) Gold.copy(alpha = 0.7f) else FieldBorder, RoundedCornerShape(999.dp))
            .selectable(selected = selected, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (selected) OnAccent else TextMain,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}

/** [Chip] in the lowered form (explicit composer and changed mask) that the lowered list items call. */
@JvmName("ChipLowered")
internal fun Chip(name: String, selected: Boolean, onClick: () -> Unit, composer: Composer, changed: Int) =
    lowered(composer, changed) { Chip(name, selected, onClick) }

/** A full-width list row for a channel, with a gold mark when selected. */
@Composable
internal fun ChannelRow(name: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) Gold.copy(alpha = 0.16f) else CardSoft)
            .selectable(selected = selected, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(if (selected) Gold else FieldBorder))
        Text(name, color = if (selected) Gold else TextMain, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The loader row's cat: a gold head with two ears and dark eyes that nods while something loads. */
@Composable
internal fun MiniCatLoader(modifier: Modifier) {
    val tilt = rememberInfiniteTransition(label = "cat").animateFloat(-12f, 12f, infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "tilt")
    Canvas(modifier) {
        val r = size.minDimension * 0.3f
        val c = Offset(size.width / 2, size.height * 0.58f)
        rotate(tilt.value) {
            drawPath(Path().apply {
                moveTo(c.x - r, c.y - r * 0.3f); lineTo(c.x - r * 0.8f, c.y - r * 1.5f); lineTo(c.x - r * 0.15f, c.y - r * 0.9f); close()
                moveTo(c.x + r, c.y - r * 0.3f); lineTo(c.x + r * 0.8f, c.y - r * 1.5f); lineTo(c.x + r * 0.15f, c.y - r * 0.9f); close()
            }, Gold)
            drawCircle(Gold, r, c)
            drawCircle(OnAccent, r * 0.13f, Offset(c.x - r * 0.4f, c.y - r * 0.1f))
            drawCircle(OnAccent, r * 0.13f, Offset(c.x + r * 0.4f, c.y - r * 0.1f))
        }
    }
}
