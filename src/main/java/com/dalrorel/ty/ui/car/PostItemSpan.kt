/*
 * Adapts a per-post span function to an index-based lookup, so each grid slot gets its post's
 * span.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

import com.dalrorel.ty.data.model.Post

private class PostItemSpan(
    private val span: (Post) -> StaggeredGridItemSpan,
    private val items: List<Post>
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index])
}
