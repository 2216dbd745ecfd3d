/*
 * Builds the item renderer for a lazy list of direct messages; the index must lie within items.
 * Each message body is drawn in a rounded bubble. When is_mine is true, the bubble sits at the
 * right with a gold tint; otherwise, and also when the field is missing, it sits at the left with
 * a faint white tint. Own messages also get a small delete label whose click runs a
 * DirectMessageDeleteClick.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

fun DirectMessagesItem(
    items: List<JSONObject>,
    scope: CoroutineScope,
    onMessage: (String) -> Unit,
    reload: () -> Unit,
    token: String,
    messages: MutableState<List<JSONObject>>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (item.optBoolean("is_mine")) Arrangement.End else Arrangement.Start
    ) {
        // The width is capped at 280dp, so long messages wrap inside the bubble rather than
        // spanning the row.
        Column(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (item.optBoolean("is_mine")) Gold.copy(alpha = 0.18f) else Color.White.copy(alpha = 0.06f))
                .padding(9.dp)
        ) {
            // A message without a body field renders as empty text.
            Text(item.optString("body"), color = TextMain, fontSize = 12.sp, lineHeight = 16.sp)
            if (item.optBoolean("is_mine")) {
                Text(
                    "удалить",
                    color = TextMuted,
                    fontSize = 9.sp,
                    modifier = Modifier.clickable(
                        onClick = remember(scope, onMessage, reload, token, item, messages) {
                            // Remembered against every captured value, so the handler is rebuilt
                            // only when one changes, for example when a different item lands at
                            // this index.
                            DirectMessageDeleteClick(
                                scope, onMessage, reload, token, item, messages
                            )
                        }
                    )
                )
            }
        }
    }
}
