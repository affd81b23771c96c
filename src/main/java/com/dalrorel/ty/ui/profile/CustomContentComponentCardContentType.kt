/*
 * Applies the content-type function to the item at a list index.
 */
package com.dalrorel.ty.ui.profile

internal class CustomContentComponentCardContentType(private val contentType: (Any?) -> Any?, private val
    items: List<Any?>) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = contentType(items[index])
}
