/*
 * Maps a list index to the content type of the item at that index.
 */
package com.dalrorel.ty.ui.components

private class ItemContentTypeLookup7(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = contentType(items[index])
}
