/*
 * Turns a per-item span function into one the grid can call by position: the index is mapped to
 * items[index] before span is applied.
 */
package com.dalrorel.ty.ui.profile

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

class DraftListItemSpan(
    private val span: (Any?) -> StaggeredGridItemSpan,
    private val items: List<Any?>
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan {
        return span(items[index])
    }
}
