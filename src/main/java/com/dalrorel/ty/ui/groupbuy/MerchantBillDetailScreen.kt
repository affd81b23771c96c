/*
 * Shows one month of merchant payments: a summary header, a list of transactions, and a dialog
 * with the full figures of a tapped transaction. A ViewModel, keyed and built from the year and
 * month, loads the data when the screen enters composition. The header and the list read its
 * summary and details directly. The remembered selectedDetail holds the transaction whose dialog
 * is open. The dialog is drawn after the main column and offers copying the order number to the
 * clipboard. BillDetailRow draws one transaction row for the list.
 */
package com.dalrorel.ty.ui.groupbuy

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalrorel.ty.data.api.BillTransactionDetail
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.MerchantBillDetailViewModel
import com.dalrorel.ty.viewmodel.MerchantBillDetailViewModelFactory

/** 账单明细：一个月的货款汇总与每笔流水；点开一笔看订单号 (可复制)、积分与现金。 */
@Composable
fun MerchantBillDetailScreen(year: Int, month: Int, onBack: () -> Unit) {
    // Both the key and the factory take the year and month, so each month gets its own ViewModel,
    // built for that month.
    val viewModel: MerchantBillDetailViewModel = viewModel(key = "merchant_bill_${year}_$month", factory = MerchantBillDetailViewModelFactory(year, month))
    // Null means no dialog. Setting a transaction here opens its dialog below the main column.
    val selectedDetail = remember { mutableStateOf<BillTransactionDetail?>(null) }
    val context = LocalContext.current
    // Reloads only when the year or month changes, not on every recomposition.
    LaunchedEffect(year, month) { viewModel.loadDetail() }
    // System back behaves like the top back button. While this screen is open, the bill list does
    // not compose its own BackHandler, so this one handles back.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(ThemeColor.bg)) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsMerchantBillDetailScreenKt.`lambda$672109714`)
            ComposableSingletonsMerchantBillDetailScreenKt.`lambda$1726279697`()
        }
        val summary = viewModel.summary
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("${year}年${month}月", color = ThemeColor.fontSecondary, fontSize = 13.sp)
            // A null summary, as before loading finishes, shows zeros: ¥ with the formatted 0.0
            // and a count of 0.
            Text("¥${formatPrice(summary?.totalAmount ?: 0.0)}", color = ThemeColor.font, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            Text("共${summary?.totalCount ?: 0}笔  收入 ¥${formatPrice(summary?.incomeAmount ?: 0.0)}  支出 ¥${formatPrice(summary?.expenditureAmount ?: 0.0)}", color = ThemeColor.fontSecondary, fontSize = 12.sp)
        }
        val details = viewModel.details
        // An empty list shows "加载中..." while loading and "暂无明细" afterwards. The LazyColumn below
        // is still composed, with zero items.
        if (details.isEmpty()) {
            Text(if (viewModel.isLoading) "加载中..." else "暂无明细", Modifier.padding(16.dp), color = ThemeColor.fontSecondary)
        }
        val itemContent = MerchantBillDetailItemContent(details, selectedDetail)
        LazyColumn(Modifier.weight(1f)) {
            items(
                details.size,
                key = MerchantBillDetailItemKey({ it.id ?: it.orderNumber.orEmpty() }, details),
                contentType = MerchantBillDetailItemContentType(MerchantBillDetailItemContentTypeDefault, details)
            ) { index -> itemContent(this, index) }
        }
    }
    // Both dismissing the dialog and pressing 确定 clear the selection, which removes the dialog.
    selectedDetail.value?.let { detail ->
        AlertDialog(
            onDismissRequest = { selectedDetail.value = null },
            containerColor = ThemeColor.surface, titleContentColor = ThemeColor.font, textContentColor = ThemeColor.font,
            confirmButton = { TextButton(onClick = { selectedDetail.value = null }) { Text("确定") } },
            title = { Text(detail.productName.orEmpty()) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("订单号 ${detail.orderNumber.orEmpty()}", color = ThemeColor.font, fontSize = 13.sp)
                        // Copies the order number, or an empty string when it is null, under the
                        // clip label "order", then shows a success notice.
                        IconButton(onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("order", detail.orderNumber.orEmpty()))
                            NotificationManager.showSuccess("已复制")
                        }, content = ComposableSingletonsMerchantBillDetailScreenKt.`lambda$1034267487`)
                    }
                    Text("${detail.paymentDisplay.orEmpty()}  ${detail.timeString.orEmpty()}", color = ThemeColor.fontSecondary, fontSize = 13.sp)
                    // Shows the cash part, then the points used alongside their money value.
                    Text("现金 ¥${formatPrice(detail.cashAmount)}  积分 ${detail.integralPoints} (¥${formatPrice(detail.integralAmount)})", color = ThemeColor.font, fontSize = 13.sp)
                    Text("佣金 ¥${formatPrice(detail.commission)}  实收 ¥${formatPrice(detail.actualPayment)}", color = ThemeColor.font, fontSize = 13.sp)
                }
            }
        )
    }
}

/**
 * One tappable transaction card: product name, payment type and time on the left, amount on the
 * right. The padding before clip spaces the cards apart. The clip before background and clickable
 * rounds both the fill and the click area.
 */
@Composable
internal fun BillDetailRow(item: BillTransactionDetail, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clip(RoundedCornerShape(12.dp))
            .background(ThemeColor.bgs).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(item.productName.orEmpty(), color = ThemeColor.font, fontSize = 14.sp)
            Text("${item.paymentDisplay.orEmpty()}  ${item.timeString.orEmpty()}", color = ThemeColor.fontSecondary, fontSize = 12.sp)
        }
        Text("¥${formatPrice(item.amount)}", color = ThemeColor.font, fontSize = 14.sp)
    }
}
