/*
 * Maps a grid index to its item's span through the supplied function, so the span depends on the
 * item rather than its position.
 */
package com.dalrorel.ty.ui.active

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import com.dalrorel.ty.data.api.ActiveListItem

private class ActiveListGridItemSpan(
    private val span: (ActiveListItem) -> StaggeredGridItemSpan,
    private val items: List<ActiveListItem>
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index])
}
