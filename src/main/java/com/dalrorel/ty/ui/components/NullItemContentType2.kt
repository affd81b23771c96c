/*
 * Content-type function that ignores its item and always returns null.
 */
package com.dalrorel.ty.ui.components

object NullItemContentType2 : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
