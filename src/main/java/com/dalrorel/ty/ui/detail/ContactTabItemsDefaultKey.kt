package com.dalrorel.ty.ui.detail

/**
 * Returns null for every tab, so all tabs share one value.
 */
object ContactTabItemsDefaultKey : (ContactTab) -> Any? {
    override fun invoke(item: ContactTab): Any? = null
}
