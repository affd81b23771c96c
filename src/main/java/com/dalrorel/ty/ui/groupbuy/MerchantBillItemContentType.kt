/*
 * Turns a list index into the content type that the supplied function gives for the bill there.
 */
package com.dalrorel.ty.ui.groupbuy

import com.dalrorel.ty.data.api.MerchantBill

internal class MerchantBillItemContentType(
    private val contentType: (MerchantBill) -> Any?,
    private val items: List<MerchantBill>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
