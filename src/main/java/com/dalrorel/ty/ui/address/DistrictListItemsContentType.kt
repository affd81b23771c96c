/*
 * Turns a per-item contentType function into an index-based one by looking the item up in items.
 */
package com.dalrorel.ty.ui.address

import com.dalrorel.ty.data.region.Region4Level

internal class DistrictListItemsContentType(
    private val contentType: (Region4Level) -> Any?,
    private val items: List<Region4Level>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
