/*
 * Adapts runBulk to a plain (String) -> Unit callback, so callers pass only the action name while
 * the three state holders stay bound.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

class CuRunBulkAction(
  private val selectedIds: MutableState<Set<Int>>,
  private val message: MutableState<String>,
  private val confirmBulk: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(action: String): Unit =
    runBulk(selectedIds, message, confirmBulk, action)
}
