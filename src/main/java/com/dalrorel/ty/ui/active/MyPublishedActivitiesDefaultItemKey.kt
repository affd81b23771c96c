package com.dalrorel.ty.ui.active

import com.dalrorel.ty.data.api.ActiveListItem

internal class MyPublishedActivitiesDefaultItemKey(
    private val items: List<ActiveListItem>
) : Function1<Int, Any?> {

    // Items share no content type; the lookup still checks the index.
    override operator fun invoke(index: Int): Any? {
        // Indexing keeps the out-of-range failure even though the result is discarded.
        items[index]
        return null
    }
}
