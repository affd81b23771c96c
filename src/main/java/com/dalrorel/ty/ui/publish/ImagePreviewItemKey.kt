/*
 * Adapts a two-argument key function to an index-only lookup by fetching the item at that index.
 */
package com.dalrorel.ty.ui.publish

class ImagePreviewItemKey(private val key: (Int, Any) -> Any, private val items: List<Any>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
