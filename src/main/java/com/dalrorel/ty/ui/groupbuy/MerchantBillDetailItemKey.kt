/*
 * Turns a lazy-list index into the non-null key that key derives from the bill detail at that
 * position.
 */
package com.dalrorel.ty.ui.groupbuy

import com.dalrorel.ty.data.api.BillTransactionDetail

internal class MerchantBillDetailItemKey(

    private val key: (item: BillTransactionDetail) -> Any,

    private val items: List<BillTransactionDetail>

) : (Int) -> Any {

    override fun invoke(index: Int): Any =
        key(items[index])

}
