/*
 * Renders the client at an index with BgwClientRow, marking it selected when its "id" equals
 * selectedClientId. A client without an id reads as 0, so it matches a selection of 0.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

class BgwClientsItem(private val items: List<JSONObject>,private val selectedClientId: Int,private val onSelect: (Int) -> Unit) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
          val client = items[index]

              BgwClientRow(client,client.optInt("id") == selectedClientId,onSelect)
    }
}
