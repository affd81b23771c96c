/*
 * Adapts a per-address content-type selector into a lookup by list index.
 */
package com.dalrorel.ty.ui.address

import com.dalrorel.ty.data.api.OrderAddress

private class AddressPickerContentTypeLookup(
    private val contentTypeSelector: (OrderAddress) -> Any?,
    private val items: List<OrderAddress>,
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? =
        contentTypeSelector.invoke(items[index])
}
