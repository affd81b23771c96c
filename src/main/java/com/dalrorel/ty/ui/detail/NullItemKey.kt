/*
 * Maps every item to a null key, for callers needing a key function.
 */
package com.dalrorel.ty.ui.detail

object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?) = null
}
