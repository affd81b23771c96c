/*
 * Turns an index into a content type by applying contentType to items[index].
 */
package com.dalrorel.ty.ui.trip

private class ItemContentTypeLookup(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
