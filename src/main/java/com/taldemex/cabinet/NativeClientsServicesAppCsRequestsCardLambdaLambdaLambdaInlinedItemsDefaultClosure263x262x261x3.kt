package com.taldemex.cabinet

import org.json.JSONObject

class NativeClientsServicesAppCsRequestsCardLambdaLambdaLambdaInlinedItemsDefaultClosure263x262x261x3(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    /**
     * Delegates by position to the caller's content type function.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
