/*
 * Maps a grid index to its item's key through the given function.
 */
package com.dalrorel.ty.ui.car

class WheelImageItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
