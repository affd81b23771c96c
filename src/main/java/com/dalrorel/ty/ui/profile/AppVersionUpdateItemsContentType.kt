/*
 * Maps a lazy-list index to a content type by applying the per-item function.
 */
package com.dalrorel.ty.ui.profile

import com.dalrorel.ty.data.api.AdminVersionUpdate

private class AppVersionUpdateItemsContentType(
    private val contentType: (AdminVersionUpdate) -> Any?,
    private val items: List<AdminVersionUpdate>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws if index is outside items.
        return contentType(items[index])
    }
}
