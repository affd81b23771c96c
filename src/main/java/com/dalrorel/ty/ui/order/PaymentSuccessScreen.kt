/*
 * Shows the result screen after an order is paid or created: a check icon, a title, a subtitle,
 * the amount, an info card and two action buttons, all laid out inside a Scaffold. The subtitle
 * depends on isPaid, and the visible texts are read from the PaymentSuccessContentStyle passed in.
 * formatPrice turns the Double amount into the text shown in both the headline and the card, so
 * the two always match. InfoRow draws each label/value line of the card. The caller's callbacks
 * handle navigation: onDismiss from the close icon, and onViewOrder with the order number.
 */
package com.dalrorel.ty.ui.order

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.ui.theme.ThemeColor

import java.text.DecimalFormat

/**
 * 支付成功页
 */
@Composable
fun PaymentSuccessScreen(
    orderNumber: String,
    amount: Double = 0.0,
    isPaid: Boolean = true,
    style: PaymentSuccessContentStyle = PaymentSuccessContentStyle.OrderDefault,
    onDismiss: () -> Unit,
    onContinue: () -> Unit,
    onViewOrder: (String) -> Unit = {}
) {
    // The top bar has an empty title and no navigation icon, so its only control is the close
    // action; the Scaffold's inner padding is applied to the Box so the content starts below the
    // bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text("", color = ThemeColor.font)
                },
                navigationIcon = {},
                actions = {
                    IconButton(onClick = onDismiss) {
                        // The close icon calls onDismiss directly, and its tint is fixed black
                        // rather than taken from ThemeColor.
                        Icon(
                            Icons.Default.Close,
                            contentDescription = "关闭",
                            tint = Color.Black
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = ThemeColor.bg
                )
            )
        },
        containerColor = ThemeColor.bg
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // fillMaxSize gives this Column a bounded height, which the weighted Spacer further
            // down needs in order to push the buttons to the bottom.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(40.dp))
                
                // 成功图标
                Icon(
                    Icons.Default.CheckCircle,
                    contentDescription = "成功",
                    modifier = Modifier.size(60.dp),
                    tint = Color(0xFF4CAF50)
                )

                Spacer(modifier = Modifier.height(20.dp))

                // 支付成功文字
                Text(
                    text = style.title,
                    color = Color(0xFF4CAF50),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Medium
                )
                // isPaid defaults to true, so callers that omit it get paidSubtitle, and passing
                // false shows createdSubtitle under the same title.
                Text(
                    text = if (isPaid) style.paidSubtitle else style.createdSubtitle,
                    color = ThemeColor.fontSecondary,
                    fontSize = 14.sp
                )

                Spacer(modifier = Modifier.height(20.dp))

                // 金额显示
                Text(
                    text = "¥${formatPrice(amount)}",
                    color = ThemeColor.font,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(20.dp))

                // 订单信息
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = ThemeColor.surface
                    )
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The card repeats the headline amount through the same formatPrice call,
                        // highlighted; for example, amount 12.5 shows "¥12.5" in both places.
                        InfoRow(style.amountLabel, "¥${formatPrice(amount)}", highlight = true)
                        // The reference row is left out when orderNumber is empty or only
                        // whitespace, but the view-order button below checks isNotEmpty, so a
                        // whitespace-only number hides this row while that button stays enabled.
                        if (orderNumber.isNotBlank()) {
                            InfoRow(style.referenceLabel, orderNumber)
                        }
                    }
                }

                // Takes all leftover height in the column, so the button group sits at the bottom
                // of the screen whatever the height of the content above it.
                Spacer(modifier = Modifier.weight(1f))

                // 操作按钮
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 34.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // 查看订单按钮
                    Button(
                        onClick = { 
                            println("📋 [PaymentSuccess] 查看订单: $orderNumber")
                            onViewOrder(orderNumber)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp),
                        enabled = orderNumber.isNotEmpty(),
                        shape = RoundedCornerShape(25.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ThemeColor.primary,
                            contentColor = ThemeColor.fonts,
                            disabledContainerColor = Color.Gray.copy(alpha = 0.4f),
                            disabledContentColor = Color.White.copy(alpha = 0.6f)
                        )
                    ) {
                        // The view-order button around this label is enabled only for a non-empty
                        // orderNumber and then shows in gray at reduced alpha. A click prints a
                        // log line and passes orderNumber unchanged to onViewOrder.
                        Text(
                            style.primaryActionTitle,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }

                    // 继续购物按钮
                    Button(
                        onClick = {
                            onContinue()
                            onDismiss()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp),
                        enabled = false, // 禁用按钮
                        shape = RoundedCornerShape(25.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ThemeColor.primary.copy(alpha = 0.1f),
                            contentColor = ThemeColor.primary
                        )
                    ) {
                        Text(
                            style.secondaryActionTitle,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}

/**
 * NaN, infinities, 0.0 and -0.0 all print as "0". Other whole values skip DecimalFormat and go
 * through toInt, so 30.0 gives "30". Values beyond the Int range are clamped by toInt, so 3.0E10
 * prints as "2147483647".
 */
private fun formatPrice(price: Double): String {
    if (price.isNaN() || price.isInfinite() || price == 0.0) {
        return "0"
    }
    return if (price % 1.0 == 0.0) {
        price.toInt().toString()
    } else {
        // Fractional values keep at most two decimals and drop trailing zeros. Grouping is off, so
        // 1234.567 gives "1234.57" and 12.10 gives "12.1". DecimalFormat takes its decimal
        // separator from the default locale, so some locales print a comma.
        DecimalFormat("#.##").apply {
            minimumFractionDigits = 0
            maximumFractionDigits = 2
            isGroupingUsed = false
        }.format(price)
    }
}

/**
 * Draws one card line with the label at the start and the value at the end. highlight switches the
 * value to the accent color, 18sp and SemiBold; otherwise the value uses the normal font color,
 * 14sp and Medium.
 */
@Composable
private fun InfoRow(
    label: String,
    value: String,
    highlight: Boolean = false
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = ThemeColor.fontSecondary,
            fontSize = 14.sp
        )
        // The weighted Spacer takes the width between the two texts, which pushes the value to the
        // right edge of the card.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = value,
            color = if (highlight) ThemeColor.accent else ThemeColor.font,
            fontSize = if (highlight) 18.sp else 14.sp,
            fontWeight = if (highlight) FontWeight.SemiBold else FontWeight.Medium
        )
    }
}
