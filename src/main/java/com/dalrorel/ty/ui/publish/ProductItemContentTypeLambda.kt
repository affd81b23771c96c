package com.dalrorel.ty.ui.publish

import com.dalrorel.ty.data.api.ProductItem

internal class ProductItemContentTypeLambda(
    private val items: List<ProductItem>
) : (Int) -> Any? {
    // Items share no distinct content type
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index even though the result is ignored.
        items[index]
        return null
    }
}
