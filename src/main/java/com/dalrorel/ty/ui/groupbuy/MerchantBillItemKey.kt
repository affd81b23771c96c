/*
 * Gives the key for a list index by applying the key function to the bill there.
 */
package com.dalrorel.ty.ui.groupbuy

import com.dalrorel.ty.data.api.MerchantBill

internal class MerchantBillItemKey(
    private val key: (MerchantBill) -> Any,
    private val items: List<MerchantBill>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
