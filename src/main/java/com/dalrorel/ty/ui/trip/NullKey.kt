package com.dalrorel.ty.ui.trip

// 默认 contentType：对任意 item 都返回 null
internal object NullKey : (Any?) -> Any? {
    /**
     * Returning null for every item puts all items in one shared content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
