/*
 * Holds fixed composable lambdas for a merchant bill detail screen: a back-arrow icon, a semi-bold
 * 16sp title "账单明细", and a copy icon. Each is an object-level val, so it is created once when the
 * object is first accessed and then reused, because none captures outside state.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

internal object ComposableSingletonsMerchantBillDetailScreenKt {
    /**
     * No size modifier is set, so the icon keeps the default Icon size.
     */
    val `lambda$672109714`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_back_arrow),
            contentDescription = "返回",
            tint = ThemeColor.font,
        )
    }

    val `lambda$1726279697`: @Composable () -> Unit = {
        Text(
            text = "账单明细",
            color = ThemeColor.font,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Unlike the back arrow, this icon is sized to 16dp and tinted with the accent color instead
     * of the font color.
     */
    val `lambda$1034267487`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_copy),
            contentDescription = "复制",
            modifier = Modifier.size(16.dp),
            tint = ThemeColor.accent,
        )
    }
}
