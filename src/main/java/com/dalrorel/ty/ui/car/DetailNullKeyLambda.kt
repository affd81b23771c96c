/*
 * Key function that ignores its item and always returns null.
 */
package com.dalrorel.ty.ui.car

object DetailNullKeyLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
