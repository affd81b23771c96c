package com.dalrorel.ty.ui.order

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * 支付未完成：[onDismiss] 留在支付页对同一订单再次支付，[onRetry] 关闭支付页（订单在订单列表中可继续支付）。
 */
@Composable
fun RepaymentScreen(
    orderNumber: String,
    amount: Double,
    onDismiss: () -> Unit,
    onRetry: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("支付未完成") },
        text = { Text("订单 $orderNumber 待支付 ¥${formatOrderAmount(amount)}") },
        confirmButton = { TextButton(onClick = onDismiss) { Text("重新支付") } },
        dismissButton = { TextButton(onClick = onRetry) { Text("稍后支付") } }
    )
}
