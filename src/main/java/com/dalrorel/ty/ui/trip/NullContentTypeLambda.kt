/*
 * A function that ignores its argument and returns null for every input.
 */
package com.dalrorel.ty.ui.trip

object NullContentTypeLambda : (Any?) -> Any? {
    override fun invoke(target: Any?): Any? = null
}
