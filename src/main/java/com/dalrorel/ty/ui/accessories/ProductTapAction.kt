package com.dalrorel.ty.ui.accessories

import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.ProductItem

/**
 * Per-product click handler. Product 482 opens the wheel customization page;
 * any other product becomes the selected product.
 */
internal class ProductTapAction(
    private val product: ProductItem,
    private val onOpenWheelCustomization: () -> Unit,
    private val selectedProductId: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // A pid that is not numeric parses to null and so never matches 482; such products are
        // selected instead.
        val pid = product.pid.toIntOrNull()
        if (pid == 482) {
            onOpenWheelCustomization()
        } else {
            // The raw string pid is stored, not the parsed number, so values like "0482" select
            // rather than open customization.
            selectedProductId.value = product.pid
        }
    }
}
