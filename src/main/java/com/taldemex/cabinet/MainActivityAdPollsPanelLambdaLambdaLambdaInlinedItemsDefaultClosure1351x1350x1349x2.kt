package com.taldemex.cabinet

/**
 * Maps a list index to its item's key; the index must be within items.
 */
class MainActivityAdPollsPanelLambdaLambdaLambdaInlinedItemsDefaultClosure1351x1350x1349x2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
): (Int) -> Any { override fun invoke(index: Int): Any { return key(items[index]) } }
