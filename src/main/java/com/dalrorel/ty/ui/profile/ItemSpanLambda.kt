/*
 * Gives the staggered-grid span for a list index by passing items[index] to span; an out-of-range
 * index throws.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

private class ItemSpanLambda(
    private val span: (Any) -> StaggeredGridItemSpan,
    private val items: List<Any>,
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index])
}
