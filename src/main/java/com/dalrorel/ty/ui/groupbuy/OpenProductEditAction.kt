/*
 * Click handler that converts the product's id to a string and passes it to onOpenEdit.
 */
package com.dalrorel.ty.ui.groupbuy

import com.dalrorel.ty.data.api.MerchantProduct

internal class OpenProductEditAction(
    private val onOpenEdit: (String) -> Unit,
    private val product: MerchantProduct
) : () -> Unit {
    override fun invoke() {
        onOpenEdit(product.id.toString())
    }
}
