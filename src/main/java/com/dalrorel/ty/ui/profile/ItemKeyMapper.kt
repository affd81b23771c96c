/*
 * Adapts an item-based key function into an index-based one over the list.
 */
package com.dalrorel.ty.ui.profile

import com.dalrorel.ty.data.AccountInfo

internal class ItemKeyMapper(
    private val key: (Any) -> Any,
    private val items: List<AccountInfo>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
