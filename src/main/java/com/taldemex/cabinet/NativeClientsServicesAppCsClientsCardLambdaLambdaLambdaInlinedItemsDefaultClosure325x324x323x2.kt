package com.taldemex.cabinet

import org.json.JSONObject

class NativeClientsServicesAppCsClientsCardLambdaLambdaLambdaInlinedItemsDefaultClosure325x324x323x2(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    /**
     * Maps a list position to the caller's key; index must be within items, otherwise items throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
