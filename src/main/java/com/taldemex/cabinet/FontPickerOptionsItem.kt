/*
 * Draws one font choice in a lazy list as a pill-shaped label. The pair's second element is the
 * text shown. Its first element is compared with selectedFont, sent to the handler on click and
 * passed to profileFontFamily to pick the label's font. The selected pill gets GoldBrush, a gold
 * border and OnAccent text, while the others get a CardSoft-to-Card gradient, FieldBorder and
 * TextMain.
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

class FontPickerOptionsItem(
    private val items: List<Pair<String, String>>,
    private val selectedFont: String,
    private val onFontSelect: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val option = items[index]
        // Clip comes before background so the fill stays inside the pill, and padding follows
        // clickable so the padded area also takes taps.
        Text(
            text = option.second,
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(
                    brush = if (selectedFont.equals(option.first, ignoreCase = true)) {
                        GoldBrush
                    } else {
                        Brush.linearGradient(listOf(CardSoft, Card))
                    },
                )
                .border(
                    width = 1.dp,
                    color = if (selectedFont.equals(option.first, ignoreCase = true)) {
                        Gold.copy(alpha = 0.7f)
                    } else {
                        FieldBorder
                    },
                    shape = RoundedCornerShape(999.dp),
                )
                .clickable(
                    onClick = remember(onFontSelect, option) {
                        // Remembered on the handler and the option, so the same click object
                        // survives recomposition until either one changes.
                        FontPickerOptionClick(
                            onFontSelect,
                            option,
                        )
                    },
                )
                .padding(horizontal = 12.dp, vertical = 7.dp),
            color = if (selectedFont.equals(option.first, ignoreCase = true)) {
                OnAccent
            } else {
                TextMain
            },
            fontSize = 11.sp,
            fontWeight = FontWeight.Black,
            fontFamily = profileFontFamily(option.first),
            maxLines = 1,
        )
    }
}
