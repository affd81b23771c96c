/*
 * A single shared content-type function that returns null for any item.
 */
package com.dalrorel.ty.ui.components

private object NullContentTypeLambda : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
