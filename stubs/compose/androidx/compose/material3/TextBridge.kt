// Stand-in for a piece of outside code: material3's `Text` as its JVM method `Text--4IGK_g` with the
// lowered parameters (packed colours and text units, the composer, the changed and default masks), the
// form the first commit's decompiled ComposableSingletons call it in. It calls the real Text.
package androidx.compose.material3

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composer
import com.taldemex.cabinet.lowered

@Suppress("FunctionName")
fun Text__4IGK_g(
    text: String,
    modifier: Modifier?,
    color: Long,
    fontSize: Long,
    fontStyle: FontStyle?,
    fontWeight: FontWeight?,
    fontFamily: FontFamily?,
    letterSpacing: Long,
    textDecoration: TextDecoration?,
    textAlign: TextAlign?,
    lineHeight: Long,
    overflow: Int,
    softWrap: Boolean,
    maxLines: Int,
    minLines: Int,
    onTextLayout: ((TextLayoutResult) -> Unit)?,
    style: TextStyle?,
    composer: Composer,
    changed: Int,
    changed1: Int,
    default: Int,
) {
    // Bit i of the default mask set: parameter i (0 = text) was left at Text's default.
    fun given(index: Int) = default and (1 shl index) == 0
    lowered(composer, 0) {
        Text(
            text = text,
            modifier = if (given(1) && modifier != null) modifier else Modifier,
            color = if (given(2)) Color(color.toULong()) else Color.Unspecified,
            fontSize = if (given(3)) textUnit(fontSize) else TextUnit.Unspecified,
            fontStyle = if (given(4)) fontStyle else null,
            fontWeight = if (given(5)) fontWeight else null,
            fontFamily = if (given(6)) fontFamily else null,
            letterSpacing = if (given(7)) textUnit(letterSpacing) else TextUnit.Unspecified,
            textDecoration = if (given(8)) textDecoration else null,
            textAlign = if (given(9)) textAlign else null,
            lineHeight = if (given(10)) textUnit(lineHeight) else TextUnit.Unspecified,
            overflow = if (given(11)) textOverflow(overflow) else TextOverflow.Clip,
            softWrap = if (given(12)) softWrap else true,
            maxLines = if (given(13)) maxLines else Int.MAX_VALUE,
            minLines = if (given(14)) minLines else 1,
            onTextLayout = if (given(15)) onTextLayout else null,
            style = if (given(16) && style != null) style else LocalTextStyle.current,
        )
    }
}

/** A packed TextUnit: the unit type in bits 32..39 (1 sp, 2 em, 0 unspecified), the value's float bits below. */
private fun textUnit(packed: Long): TextUnit {
    val value = Float.fromBits(packed.toInt())
    return when ((packed ushr 32) and 0xFF) {
        1L -> value.sp
        2L -> value.em
        else -> TextUnit.Unspecified
    }
}

/** A TextOverflow by its packed value (Clip 1, Ellipsis 2, Visible 3). */
private fun textOverflow(value: Int): TextOverflow = when (value) {
    2 -> TextOverflow.Ellipsis
    3 -> TextOverflow.Visible
    else -> TextOverflow.Clip
}
