/*
 * Draws the bill at a list index through BillRow, with a click callback that passes that bill to
 * onOpenDetail.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dalrorel.ty.data.api.MerchantBill

internal class MerchantBillItemContent(
    private val items: List<MerchantBill>,
    private val onOpenDetail: (MerchantBill) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val bill = items.get(index)
        // Keyed on callback and bill, so recomposition reuses the same lambda until either one
        // changes.
        BillRow(bill = bill, onClick = remember(onOpenDetail, bill) { { onOpenDetail(bill) } })
    }
}
