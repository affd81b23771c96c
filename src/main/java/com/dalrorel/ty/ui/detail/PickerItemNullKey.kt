/*
 * Key function for picker items that returns null for every item.
 */
package com.dalrorel.ty.ui.detail

private object PickerItemNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
