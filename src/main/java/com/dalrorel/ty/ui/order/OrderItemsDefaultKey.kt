/*
 * A key function that returns null for every item, whatever it is.
 */
package com.dalrorel.ty.ui.order

internal object OrderItemsDefaultKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
