/*
 * Builds a lazy-list key for an index by passing that index and its item to the key function.
 */
package com.dalrorel.ty.ui.publish

import com.dalrorel.ty.data.api.GroupBuyProduct

private class PublishGroupBuyPickerItemKey(
    private val key: (Int, GroupBuyProduct) -> Any,
    private val items: List<GroupBuyProduct>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
