/*
 * Lists the merchant's bill totals, grouped either by day or by month, and opens one bill's
 * monthly detail when it is tapped. The grouping type lives in the ViewModel. Tapping a chip
 * writes that type, and the effect keyed on it reloads the bills. The remembered openBill replaces
 * the whole list with MerchantBillDetailScreen for that bill's year and month until the detail's
 * back clears it. BillRow draws one bill for the list.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrorel.ty.data.api.MerchantBill
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.viewmodel.MerchantBillViewModel

/** 货款账单：按日或按月汇总的货款，点开一行看该月的账单明细。 */
@Composable
fun MerchantBillListScreen(onBack: () -> Unit) {
    val viewModel: MerchantBillViewModel = viewModel()
    val bills by viewModel.bills.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    // Holds the grouping type as a string, compared below against "daily" and "monthly".
    val summaryType by viewModel.selectedSummaryType.collectAsState()
    val openBill = remember { mutableStateOf<MerchantBill?>(null) }
    // Runs on first composition and again on every change of type. It is called before the early
    // return, so it stays composed while a detail is open. Coming back therefore does not reload.
    LaunchedEffect(summaryType) { viewModel.loadBills() }
    // While a bill is open, only its detail is composed. Returning early leaves out this screen's
    // BackHandler, so back reaches the detail, whose onBack clears openBill.
    openBill.value?.let { bill ->
        MerchantBillDetailScreen(year = bill.year, month = bill.month, onBack = { openBill.value = null })
        return
    }
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(ThemeColor.bg)) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsMerchantBillListScreenKt.`lambda$264602449`)
            ComposableSingletonsMerchantBillListScreenKt.`lambda$_2031504752`()
        }
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chip whose type equals the current type gets the primary background and
            // bg-colored text.
            listOf("daily" to "按日", "monthly" to "按月").forEach { (type, label) ->
                Text(
                    label,
                    color = if (type == summaryType) ThemeColor.bg else ThemeColor.font,
                    fontSize = 13.sp,
                    modifier = Modifier.clip(RoundedCornerShape(14.dp))
                        .background(if (type == summaryType) ThemeColor.primary else ThemeColor.bgf)
                        .clickable { viewModel.selectedSummaryType.value = type }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                )
            }
        }
        // An empty list shows "加载中..." while loading and "暂无账单" once loading has ended.
        if (bills.isEmpty()) {
            Text(if (isLoading) "加载中..." else "暂无账单", Modifier.padding(16.dp), color = ThemeColor.fontSecondary)
        }
        // The click callback stores the tapped bill, and the next composition shows that bill's
        // detail screen.
        val itemContent = MerchantBillItemContent(bills) { openBill.value = it }
        LazyColumn(Modifier.weight(1f)) {
            items(
                bills.size,
                key = MerchantBillItemKey({ it.date }, bills),
                contentType = MerchantBillItemContentType(MerchantBillItemNullContentType(), bills)
            ) { index -> itemContent(this, index) }
        }
    }
}

/**
 * One tappable bill card: date and transaction count on the left, total amount on the right. The
 * modifier order matches BillDetailRow, with outer padding spacing the cards and clip rounding the
 * fill and the click area.
 */
@Composable
internal fun BillRow(bill: MerchantBill, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clip(RoundedCornerShape(12.dp))
            .background(ThemeColor.bgs).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(bill.date, color = ThemeColor.font, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text("${bill.totalCount}笔", color = ThemeColor.fontSecondary, fontSize = 12.sp)
        }
        Text("¥${formatPrice(bill.totalAmount)}", color = ThemeColor.font, fontSize = 15.sp)
    }
}
