/*
 * Draws the effect option at a lazy-list index as a one-line pill showing the pair's second value,
 * highlighted when selected equals its first value; clicking reports that first value to onSelect.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ContainerEffectPickerOptionsItem(
    private val items: List<Pair<String, String>>,
    private val selected: String,
    private val onSelect: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        // Exact, case-sensitive match on the first value.
        val on = selected == option.first
        // A 999.dp radius exceeds half the chip height, giving a full pill; clip precedes
        // background so the fill stays inside it, and clickable precedes padding so the padded
        // area responds too.
        Text(option.second, modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(if (on) GoldBrush else Brush.linearGradient(listOf(CardSoft, Card))).border(1.dp, if (on) Gold.copy(.70f) else FieldBorder, RoundedCornerShape(999.dp)).clickable(onClick = remember(onSelect, option) { { onSelect(option.first) } }).padding(horizontal = 12.dp, vertical = 7.dp), color = if (on) OnAccent else TextMain, fontSize = 11.sp, fontWeight = FontWeight.Black, maxLines = 1)
    }
}
