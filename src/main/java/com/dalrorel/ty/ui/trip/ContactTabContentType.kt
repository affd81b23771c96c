/*
 * Adapts a per-tab content-type function into an index-based callback by resolving each index
 * through items.
 */
package com.dalrorel.ty.ui.trip

import kotlin.jvm.internal.Lambda

internal class ContactTabContentType(
    private val contentType: (ContactTab) -> Any?,
    private val items: List<ContactTab>
): (Int) -> Any?, Lambda<Any?>(1) {
    override fun invoke(index: Int) = contentType(items[index])
}
