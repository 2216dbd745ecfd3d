/*
 * Composes the post at a lazy-list index as a BgwPostRow and passes the patch, delete and author
 * callbacks on unchanged; an index outside items throws.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

class BgwPostsItem(private val items: List<JSONObject>,private val onPatch: (Int, String?, Boolean?, Boolean?) -> Unit,private val onDelete: (Int) -> Unit,private val onAuthor: (Int) -> Unit) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
          val post = items[index]

              BgwPostRow(post,onPatch,onDelete,onAuthor)
    }
}
