package com.taldemex.cabinet

/**
 * Content type that always returns null, so every item shares one type.
 */
object NativeIptvAdminAppIptvListEditorPanelLambdaLambdaLambdaInlinedItemsDefaultClosure511x488x487x1 : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
