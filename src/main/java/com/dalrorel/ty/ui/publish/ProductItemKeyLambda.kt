/*
 * Adapts a key function of index and item into an index-only one by looking up items[index].
 */
package com.dalrorel.ty.ui.publish

import com.dalrorel.ty.data.api.ProductItem

internal class ProductItemKeyLambda(
    private val key: (Int, ProductItem) -> Any,
    private val items: List<ProductItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
