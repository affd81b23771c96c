/*
 * Key function for tab items that returns null whatever it is given.
 */
package com.dalrorel.ty.ui.detail

private object TabItemNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
