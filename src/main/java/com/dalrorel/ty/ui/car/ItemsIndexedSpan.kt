/*
 * Adapts a span function that takes an index and an item to the lazy grid's index-based span
 * callback. It looks up the item and runs the function in the given span scope.
 */
package com.dalrorel.ty.ui.car

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ItemsIndexedSpan<T>(
    private val span: LazyGridItemSpanScope.(Int, T) -> GridItemSpan,
    private val items: List<T>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = scope.span(
        index,
        items[index],
    )
}
