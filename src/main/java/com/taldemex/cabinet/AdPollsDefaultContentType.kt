package com.taldemex.cabinet

// Default content type for lazy items: none.
object AdPollsDefaultContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? { return null } }
