/*
 * A key selector that ignores its input and always returns null.
 */
package com.dalrorel.ty.ui.wrap

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? = null
}
