/*
 * A single shared key function that returns null for any item.
 */
package com.dalrorel.ty.ui.components

private object NullKeyLambda : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
