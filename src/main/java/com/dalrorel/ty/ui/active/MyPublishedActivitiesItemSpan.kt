/*
 * Maps a grid index to its item's staggered-grid span via the span function; an index outside the
 * list throws.
 */
package com.dalrorel.ty.ui.active

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import com.dalrorel.ty.data.api.ActiveListItem

internal class MyPublishedActivitiesItemSpan(
    private val span: (ActiveListItem) -> StaggeredGridItemSpan,
    private val items: List<ActiveListItem>
) : Function1<Int, StaggeredGridItemSpan?> {

    override operator fun invoke(index: Int) = span(items[index])
}
