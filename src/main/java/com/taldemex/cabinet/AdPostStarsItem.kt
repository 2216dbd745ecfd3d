/*
 * Draws one star of a post's rating row. The star's value comes from items at the given index, and
 * its color and clickability come from myRating. Clicks go to an AdPostRateClick built for this
 * post and value.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class AdPostStarsItem(
    private val items: List<Int>,
    private val myRating: Int,
    private val scope: CoroutineScope,
    private val onFeedUpdate: (JSONObject) -> Unit,
    private val token: String,
    private val id: Int,
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val value = items[index]
        // A star is lit when the post has a rating and the star's value is at or below it:
        // myRating 3 lights values 1 to 3.
        val active = myRating > 0 && value <= myRating
        // Lit stars are Red for ratings up to 5 and Gold above that.
        val color = when {
            active && myRating <= 5 -> Red
            active -> Gold
            else -> Color.White.copy(alpha = 0.36f)
        }
        // The handler is rebuilt only when one of these inputs changes.
        val onClick = remember(scope, onFeedUpdate, token, id, value, onMessage, reload) {
            AdPostRateClick(scope, onFeedUpdate, token, id, value, onMessage, reload)
        }
        Text(
            text = "★",
            // Stars can only be clicked while the post has not been rated yet
            modifier = Modifier.clickable(enabled = myRating <= 0, onClick = onClick),
            color = color,
            fontSize = 14.sp
        )
    }
}
