/*
 * Turns a list position into the non-null key of the item there, using the given function.
 */
package com.dalrorel.ty.ui.profile

internal class ItemKeyLambda(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(position: Int): Any {
        return key.invoke(items[position])
    }
}
