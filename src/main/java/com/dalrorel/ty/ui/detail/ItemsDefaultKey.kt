package com.dalrorel.ty.ui.detail

/**
 * items 的默认回调，始终返回 null
 */
object ItemsDefaultKey : (Any?) -> Any? {
    /**
     * A null key lets the list fall back to its own default per item.
     */
    override fun invoke(it: Any?): Any? = null
}
