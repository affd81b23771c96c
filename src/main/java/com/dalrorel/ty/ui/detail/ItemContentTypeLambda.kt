/*
 * Adapts a per-item content-type function to an index-based lookup over items.
 */
package com.dalrorel.ty.ui.detail

class ItemContentTypeLambda(
  private   val contentType: (Any?) -> Any,
  private   val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
