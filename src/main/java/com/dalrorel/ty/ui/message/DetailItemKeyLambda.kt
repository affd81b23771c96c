/*
 * Adapts a two-argument key function into a per-index key lookup over the detail list.
 */
package com.dalrorel.ty.ui.message

import com.dalrorel.ty.data.api.BatchMessageDetail

internal class DetailItemKeyLambda(
    private val key: (Int, Any) -> Any,
    private val items: List<BatchMessageDetail>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
