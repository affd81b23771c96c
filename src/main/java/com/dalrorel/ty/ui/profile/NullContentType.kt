/*
 * A content-type function that ignores its item and always returns null.
 */
package com.dalrorel.ty.ui.profile

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
