/*
 * Supplies a lazy grid content type of null for every item index.
 */
package com.dalrorel.ty.ui.car

internal class ItemsIndexedContentType<T>(
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
