/*
 * Adapts a per-street content-type function into an index-based lookup over the given list.
 */
package com.dalrorel.ty.ui.address

import com.dalrorel.ty.data.region.Region4Level

private class StreetListContentType(
    private val contentType: (Region4Level) -> Any?,
    private val items: List<Region4Level>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
