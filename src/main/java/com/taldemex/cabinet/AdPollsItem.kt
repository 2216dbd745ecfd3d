/*
 * Composable item renderer for a lazy poll list: each index is cast to a JSONObject and shown as
 * an AdPollCard.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

class AdPollsItem(
    private val items: List<Any?>,
    private val token: String,
    private val itemsState: MutableState<List<JSONObject>>,
    private val reload: () -> Unit,
    private val onMessage: (String) -> Unit
): @Composable (LazyItemScope, Int) -> Unit { @Composable override fun invoke(scope: LazyItemScope, index: Int) {
      // Poll card whose updates replace the poll list and trigger a reload.
      AdPollCard(items[index] as JSONObject, token, remember(itemsState, reload) { { data: JSONObject -> itemsState.value = objects(arr(data, "items")); reload() } }, onMessage)
   } }
