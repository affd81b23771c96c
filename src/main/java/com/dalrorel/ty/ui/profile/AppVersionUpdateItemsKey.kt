/*
 * Adapts a per-item key function to the index-based key lookup a lazy list uses.
 */
package com.dalrorel.ty.ui.profile

import com.dalrorel.ty.data.api.AdminVersionUpdate

private class AppVersionUpdateItemsKey(
    private val key: (AdminVersionUpdate) -> Any,
    private val items: List<AdminVersionUpdate>
) : (Int) -> Any? {
    /**
     * Throws if index is outside items.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
