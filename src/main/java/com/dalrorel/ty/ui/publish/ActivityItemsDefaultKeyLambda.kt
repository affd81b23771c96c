package com.dalrorel.ty.ui.publish

import com.dalrorel.ty.data.api.ActiveListItem

/**
 * Returns null for every valid index; a bad index still throws.
 */
internal class ActivityItemsDefaultKeyLambda(private val items: List<ActiveListItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Only checks the index; items have no content type by default.
        items[index]
        return null
    }
}
