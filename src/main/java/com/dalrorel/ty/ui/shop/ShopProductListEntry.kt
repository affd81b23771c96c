/*
 * Lets one shop list hold both real products and custom content placements, which a when over this
 * sealed type can match exhaustively.
 */
package com.dalrorel.ty.ui.shop

import com.dalrorel.ty.data.api.ProductItem
import com.dalrorel.ty.ui.components.CustomContentProductPlacement

internal sealed interface ShopProductListEntry {
    data class Product(val product: ProductItem) : ShopProductListEntry
    data class CustomPlacement(val placement: CustomContentProductPlacement) : ShopProductListEntry
}
