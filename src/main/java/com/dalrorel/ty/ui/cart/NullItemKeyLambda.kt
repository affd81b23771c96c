/*
 * Key function that returns null for every item passed in.
 */
package com.dalrorel.ty.ui.cart

object NullItemKeyLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
