/*
 * Content-type function that returns null for every item it receives.
 */
package com.dalrorel.ty.ui.publish

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
