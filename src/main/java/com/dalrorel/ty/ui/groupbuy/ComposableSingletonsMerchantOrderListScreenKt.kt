/*
 * Supplies fixed Compose UI pieces for a merchant's group-buy order list: a top-bar title and back
 * icon, a verify action, a loading row, and the confirm-verify dialog's buttons, title and
 * message. Each value is a val in an object that captures no state, so every access returns the
 * same lambda instance. The receiver type decides where each fits: RowScope lambdas go into
 * row-based slots such as buttons, the LazyItemScope one into a lazy list item, and the plain ones
 * into any composable slot.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

// Static composable lambdas shared by the merchant order list screen.
internal object ComposableSingletonsMerchantOrderListScreenKt {

    /**
     * Screen title "group-buy orders" in the main font colour, 16sp semibold.
     */
    internal val `lambda$_2110924932`: @Composable () -> Unit = {
        Text(
            "团购订单",
            color = ThemeColor.font,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    internal val `lambda$_526807363`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_back_arrow),
            contentDescription = "返回",
            tint = ThemeColor.font
        )
    }

    /**
     * Icon and label share the accent colour, and the 4dp spacer separates them inside the row.
     */
    internal val `lambda$_589965458`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.QrCodeScanner,
            contentDescription = "核销",
            modifier = Modifier.size(18.dp),
            tint = ThemeColor.accent
        )
        Spacer(Modifier.width(4.dp))
        Text("核销", color = ThemeColor.accent, fontSize = 14.sp)
    }

    /**
     * The text fills the width and is centred, with 12dp of padding above and below.
     */
    internal val `lambda$327998812`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "加载中...",
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            color = ThemeColor.fontSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
    }

    /**
     * Confirm uses the accent colour and cancel uses the secondary colour, which sets the two
     * dialog actions apart.
     */
    internal val `lambda$1462568370`: @Composable RowScope.() -> Unit = {
        Text("确认", color = ThemeColor.accent)
    }

    internal val `lambda$_938065040`: @Composable RowScope.() -> Unit = {
        Text("取消", color = ThemeColor.fontSecondary)
    }

    internal val `lambda$8118603`: @Composable () -> Unit = {
        Text(
            "确认核销",
            color = ThemeColor.font,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * Says that verifying changes the order to used; this lambda only shows that text.
     */
    internal val `lambda$955285546`: @Composable () -> Unit = {
        Text(
            "确认核销该订单吗？核销后订单状态将更新为已使用。",
            color = ThemeColor.fontSecondary,
            fontSize = 13.sp
        )
    }
}
