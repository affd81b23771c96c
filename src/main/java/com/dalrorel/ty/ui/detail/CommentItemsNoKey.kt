/*
 * Key function that returns null for every item, so no custom key is given.
 */
package com.dalrorel.ty.ui.detail

internal object CommentItemsNoKey : (Any) -> Any? {
    override fun invoke(p1: Any): Any? = null
}
