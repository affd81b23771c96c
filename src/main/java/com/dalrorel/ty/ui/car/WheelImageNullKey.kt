/*
 * A shared function that maps every item, including null, to null.
 */
package com.dalrorel.ty.ui.car

object WheelImageNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
