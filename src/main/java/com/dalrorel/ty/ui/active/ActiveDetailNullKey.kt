/*
 * Key function that returns null for any argument and ignores its input.
 */
package com.dalrorel.ty.ui.active

internal object ActiveDetailNullKey : (Any) -> Any? {
    override fun invoke(index: Any): Any? = null
}
