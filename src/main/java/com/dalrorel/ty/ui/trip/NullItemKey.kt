/*
 * A function that ignores its argument and always returns null.
 */
package com.dalrorel.ty.ui.trip

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
