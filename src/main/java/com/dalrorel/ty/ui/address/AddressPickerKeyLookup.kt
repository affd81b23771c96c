/*
 * Turns a per-address key selector into a lookup by list index, giving each position its item's
 * key.
 */
package com.dalrorel.ty.ui.address

import com.dalrorel.ty.data.api.OrderAddress

private class AddressPickerKeyLookup(
    private val keySelector: (OrderAddress) -> Any,
    private val items: List<OrderAddress>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keySelector.invoke(items[index])
}
