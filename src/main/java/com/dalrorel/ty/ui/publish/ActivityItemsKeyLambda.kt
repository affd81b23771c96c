/*
 * Turns a per-item key function into an index-based one by looking up the item in the captured
 * list.
 */
package com.dalrorel.ty.ui.publish

import com.dalrorel.ty.data.api.ActiveListItem

internal class ActivityItemsKeyLambda(
    private val key: (ActiveListItem) -> Any?,
    private val items: List<ActiveListItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
