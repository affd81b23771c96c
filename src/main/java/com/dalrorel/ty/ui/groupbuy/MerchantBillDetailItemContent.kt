/*
 * Draws one row of a lazy list of bill transaction details, and a tap on the row puts that entry
 * into the shared selection state.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.data.api.BillTransactionDetail

internal class MerchantBillDetailItemContent(

    private val items: List<BillTransactionDetail>,

    private val selectedDetail: MutableState<BillTransactionDetail?>

) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val item = items[index]
        BillDetailRow(item) { selectedDetail.value = item }
    }

}
