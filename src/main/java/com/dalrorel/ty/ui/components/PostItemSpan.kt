/*
 * Gives the staggered-grid span for a list item by its index.
 */
package com.dalrorel.ty.ui.components

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

/**
 * 按索引取列表项的 span
 */
class PostItemSpan(
    private val span: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> StaggeredGridItemSpan {
    /**
     * The result of span is cast unchecked. A value that is not a StaggeredGridItemSpan, including
     * null, throws ClassCastException.
     */
    override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index]) as StaggeredGridItemSpan
}
