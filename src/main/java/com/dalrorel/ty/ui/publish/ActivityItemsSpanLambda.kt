/*
 * Maps a grid index to a staggered grid span by passing the item at that index in the captured
 * list to the span function.
 */
package com.dalrorel.ty.ui.publish

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import com.dalrorel.ty.data.api.ActiveListItem

internal class ActivityItemsSpanLambda(
    private val span: (ActiveListItem) -> StaggeredGridItemSpan,
    private val items: List<ActiveListItem>
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan {
        return span(items[index])
    }
}
