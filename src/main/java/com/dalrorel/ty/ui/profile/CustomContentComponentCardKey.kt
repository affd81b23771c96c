/*
 * Produces the key for an index from the item at that position.
 */
package com.dalrorel.ty.ui.profile

internal class CustomContentComponentCardKey(private val key: (Any?) -> Any, private val items: List<Any?>) :
  Function1<Int, Any> {
  override operator fun invoke(index: Int): Any = key(items[index])
}
