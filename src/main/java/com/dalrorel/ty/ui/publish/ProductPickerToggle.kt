/*
 * Builds the click action that flips one product in a multi-select list, handing
 * onProductsSelected a new list instead of changing selectedProducts.
 */
package com.dalrorel.ty.ui.publish

import com.dalrorel.ty.data.api.ProductItem

internal class ProductPickerToggle(
    private val isSelected: Boolean,
    private val selectedProducts: List<LinkedProduct>,
    private val productId: Int,
    private val product: ProductItem,
    private val onProductsSelected: (List<LinkedProduct>) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Deselecting drops every entry with this id, while selecting appends one built from the
        // product's pname, price and imgsrc.
        val updated = if (isSelected) {
            selectedProducts.filterNot { it.id == productId }
        } else {
            selectedProducts + LinkedProduct(
                id = productId,
                name = product.pname,
                price = product.price,
                imageUrl = product.imgsrc
            )
        }
        onProductsSelected(updated)
    }
}
