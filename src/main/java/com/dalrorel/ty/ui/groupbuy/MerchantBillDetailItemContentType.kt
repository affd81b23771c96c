/*
 * Turns a lazy-list index into the content type that contentType computes for the bill detail at
 * that position.
 */
package com.dalrorel.ty.ui.groupbuy

import com.dalrorel.ty.data.api.BillTransactionDetail

internal class MerchantBillDetailItemContentType(

    private val contentType: (item: BillTransactionDetail) -> Any?,

    private val items: List<BillTransactionDetail>

) : (Int) -> Any? {

    override fun invoke(index: Int): Any? =
        contentType(items[index])

}
