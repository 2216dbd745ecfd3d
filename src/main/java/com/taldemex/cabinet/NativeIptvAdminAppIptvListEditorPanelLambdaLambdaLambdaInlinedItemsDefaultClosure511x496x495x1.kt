package com.taldemex.cabinet

/**
 * Always returns null for any item.
 */
object NativeIptvAdminAppIptvListEditorPanelLambdaLambdaLambdaInlinedItemsDefaultClosure511x496x495x1 : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
