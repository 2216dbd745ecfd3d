package com.taldemex.cabinet

/**
 * Always returns null regardless of the item.
 */
object NativeIptvAdminAppIptvListEditorPanelLambdaLambdaLambdaInlinedItemsDefaultClosure511x503x502x1 : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
