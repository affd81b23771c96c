/*
 * Turns a list position into the content type of the item there; out-of-range positions throw.
 */
package com.dalrorel.ty.ui.profile

internal class ItemContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(position: Int): Any? {
        return contentType.invoke(items[position])
    }
}
