package com.taldemex.cabinet

// Default content type for lazy items: none.
object MainActivityAdPollsPanelLambdaLambdaLambdaInlinedItemsDefaultClosure1351x1350x1349x1 : (Any?) -> Any? { override fun invoke(item: Any?): Any? { return null } }
