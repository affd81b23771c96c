/*
 * Maps a grid index to its item's key by running the key function on that list entry.
 */
package com.dalrorel.ty.ui.active

import com.dalrorel.ty.data.api.ActiveListItem

internal class MyPublishedActivitiesItemKey(
    private val key: (ActiveListItem) -> Any,
    private val items: List<ActiveListItem>
) : Function1<Int, Any> {

    override operator fun invoke(index: Int) = key(items[index])
}
