/*
 * Reports a null content type for every index of the list.
 */
package com.dalrorel.ty.ui.publish

class ImagePreviewItemContentType(private val items: List<Any>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
