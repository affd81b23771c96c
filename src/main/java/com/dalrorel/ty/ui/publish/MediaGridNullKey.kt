/*
 * Key function that ignores its argument and always returns null.
 */
package com.dalrorel.ty.ui.publish

object MediaGridNullKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
