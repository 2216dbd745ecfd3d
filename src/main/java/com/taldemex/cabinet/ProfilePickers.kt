/*
 * Renders the horizontal chip rows that the profile editor uses to pick a name colour, a font, a
 * frame style, a showcase text effect and a showcase container effect. Each row builds an item
 * renderer from a fixed option list, the current value and a callback. It then lays the list out
 * in a LazyRow keyed by the stored value of each option. The chip composables draw one option as a
 * pill with a gold highlight when selected. profileFontFamily turns a stored font id into a
 * Compose font family.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The style options of the profile: colours (label, hex), fonts and frame styles (id, label), name effects and
// container effects; "system" and "none" are the plain choices.
private val colorOptions = listOf("Золото" to "#D6AE45", "Белый" to "#F4EFE3", "Красный" to "#E5534B", "Синий" to "#4B8BE5", "Зелёный" to "#3FB97A")
/**
 * Pairs are (id, label). The id is the stored value and the key of its chip, and it is what
 * profileFontFamily matches.
 */
private val fontOptions = listOf("system" to "Системный", "serif" to "С засечками", "mono" to "Моно", "cursive" to "Рукописный")
/**
 * The ids here become LazyRow keys in FrameStylePickerRow, so each must stay unique in the list.
 */
private val frameStyleOptions = listOf("none" to "Без рамки", "solid" to "Сплошная", "double" to "Двойная", "glow" to "Сияние")
/**
 * These are plain ids with no labels. The label and look of each come from EffectPreviewChip,
 * which treats any id it does not know like "none".
 */
private val effectOptions = listOf("none", "glow", "gradient", "shadow")
/**
 * Only the id is picked. ProfileScreen wraps it as container_effect in a JSON object.
 */
private val containerEffectOptions = listOf("none" to "Без фона", "glass" to "Стекло", "gradient" to "Градиент", "glow" to "Сияние")

/** The font family of a profile font id; unknown ids and "system" use the default family. */
internal fun profileFontFamily(id: String): FontFamily = when (id.lowercase()) {
    "serif" -> FontFamily.Serif
    "mono" -> FontFamily.Monospace
    "cursive" -> FontFamily.Cursive
    else -> FontFamily.Default
}

/** A colour chip: a dot of [value] and its label; the hex value is what is picked. */
@Composable
internal fun ColorOptionChip(label: String, value: String, selected: Boolean, onClick: () -> Unit) {
    // A corner radius of 999.dp exceeds half of any chip height, so the shape stays a full pill.
    // clip comes before background and border so both follow the rounded outline.
    Row(
        Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) Gold.copy(alpha = 0.16f) else CardSoft)
            .border(1.dp, if (selected) Gold else FieldBorder, RoundedCornerShape(999.dp))
            .selectable(selected = selected, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A value that parseColor rejects throws inside runCatching, and the dot falls back to
        // Gold. For example, an empty string or "D6AE45" without the hash does this, so a bad
        // stored colour never breaks the row.
        Box(Modifier.size(12.dp).clip(CircleShape).background(runCatching { Color(android.graphics.Color.parseColor(value)) }.getOrDefault(Gold)))
        Text(label, color = TextMain, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** An effect chip: the effect's name drawn with the effect itself. */
@Composable
internal fun EffectPreviewChip(effect: String, selected: Boolean, onClick: () -> Unit) {
    // Only "glow", "gradient" and "shadow" get a style. "none" and any unknown id share the plain
    // TextStyle.
    val style = when (effect) {
        "glow" -> TextStyle(shadow = Shadow(Gold, blurRadius = 12f))
        "gradient" -> TextStyle(brush = GoldBrush)
        "shadow" -> TextStyle(shadow = Shadow(Color.Black, blurRadius = 4f))
        else -> TextStyle()
    }
    // Labels follow the same matching as the style, so an unknown id shows as "Без эффекта".
    val label = when (effect) {
        "glow" -> "Свечение"
        "gradient" -> "Градиент"
        "shadow" -> "Тень"
        else -> "Без эффекта"
    }
    // selectable sits after clip so its ripple stays inside the pill. padding comes last so the
    // whole padded area answers taps.
    Text(
        label,
        Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) Gold.copy(alpha = 0.16f) else CardSoft)
            .border(1.dp, if (selected) Gold else FieldBorder, RoundedCornerShape(999.dp))
            .selectable(selected = selected, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = TextMain,
        fontSize = 11.sp,
        fontWeight = FontWeight.Black,
        maxLines = 1,
        style = style,
    )
}

/**
 * Picks a colour. Each chip is keyed by its hex value, the second of the pair, so two options
 * sharing a hex would clash as LazyRow keys.
 */
@Composable
internal fun ColorPickerRow(selected: String, onSelect: (String) -> Unit) {
    // The renderer is rebuilt from the list, the current value and onSelect on each recomposition.
    // It is then called once per index inside the lazy item scope.
    val row = ColorPickerOptionsItem(colorOptions, selected, onSelect)
    LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items(
            colorOptions.size,
            key = ColorPickerOptionsKey({ (it as Pair<*, *>).second!! }, colorOptions),
            contentType = ColorPickerOptionsContentType(ColorPickerOptionsDefaultContentType, colorOptions),
        ) { index -> row(this, index) }
    }
}

/**
 * Chips are keyed by font id, the first of each pair.
 */
@Composable
internal fun FontPickerRow(selected: String, onSelect: (String) -> Unit) {
    val row = FontPickerOptionsItem(fontOptions, selected, onSelect)
    LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items(
            fontOptions.size,
            key = FontPickerOptionsKey({ it.first }, fontOptions),
            contentType = FontPickerOptionsContentType(FontPickerOptionsDefaultContentType, fontOptions),
        ) { index -> row(this, index) }
    }
}

/**
 * Chips are keyed by frame style id.
 */
@Composable
internal fun FrameStylePickerRow(selected: String, onSelect: (String) -> Unit) {
    val row = FrameStylePickerOptionsItem(frameStyleOptions, selected, onSelect)
    LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items(
            frameStyleOptions.size,
            key = FrameStylePickerOptionsKey({ it.first }, frameStyleOptions),
            contentType = FrameStylePickerOptionsContentType(FrameStylePickerOptionsDefaultContentType, frameStyleOptions),
        ) { index -> row(this, index) }
    }
}

/**
 * The options are plain strings, so the key lambda casts each one to String.
 */
@Composable
internal fun EffectPicker(selected: String, onSelect: (String) -> Unit) {
    val row = EffectPickerOptionsItem(effectOptions, selected, onSelect)
    LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items(
            effectOptions.size,
            key = EffectPickerOptionsKey({ it as String }, effectOptions),
            contentType = EffectPickerOptionsContentType(EffectPickerOptionsDefaultContentType, effectOptions),
        ) { index -> row(this, index) }
    }
}

/**
 * Chips are keyed by container effect id.
 */
@Composable
internal fun ContainerEffectPicker(selected: String, onSelect: (String) -> Unit) {
    val row = ContainerEffectPickerOptionsItem(containerEffectOptions, selected, onSelect)
    LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items(
            containerEffectOptions.size,
            key = ContainerEffectPickerOptionsKey({ it.first }, containerEffectOptions),
            contentType = ContainerEffectPickerOptionsContentType(ContainerEffectPickerOptionsDefaultContentType, containerEffectOptions),
        ) { index -> row(this, index) }
    }
}
