/*
 * Adapts a per-item key function to the grid's index-based key lambda by looking up items[index].
 */
package com.dalrorel.ty.ui.active

import com.dalrorel.ty.data.api.ActiveListItem

private class ActiveListGridItemKey(
    private val key: (ActiveListItem) -> Any,
    private val items: List<ActiveListItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
