/*
 * Turns a per-street key function into the index-based key lookup that lazy lists expect.
 */
package com.dalrorel.ty.ui.address

import com.dalrorel.ty.data.region.Region4Level

private class StreetListKey(
    private val key: (Region4Level) -> Any,
    private val items: List<Region4Level>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
