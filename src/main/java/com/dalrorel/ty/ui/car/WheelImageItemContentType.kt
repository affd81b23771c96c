/*
 * Adapts an item-based content-type function into the grid's index-based callback.
 */
package com.dalrorel.ty.ui.car

class WheelImageItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
