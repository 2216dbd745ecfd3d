package com.taldemex.cabinet

/**
 * Default content type: every item maps to null, so all rows share one type.
 */
object MobicombPhonesAppCatalogControlsLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure919x918x917x916x915x1 : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
