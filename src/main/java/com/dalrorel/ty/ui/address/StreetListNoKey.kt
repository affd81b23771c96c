package com.dalrorel.ty.ui.address

/**
 * Default content type for street list items: every item gets `null`.
 */
private object StreetListNullContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all rows under one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
