/*
 * Holds two fixed composable lambdas for a merchant bill list screen: a semi-bold 16sp title
 * "货款账单" and a back-arrow icon. Both are object-level vals, so each is created once and reused,
 * since neither captures outside state.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

internal object ComposableSingletonsMerchantBillListScreenKt {
    val `lambda$_2031504752`: @Composable () -> Unit = {
        Text(
            text = "货款账单",
            color = ThemeColor.font,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * The icon and its font tint are the same as the back arrow on the bill detail screen.
     */
    val `lambda$264602449`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_back_arrow),
            contentDescription = "返回",
            tint = ThemeColor.font,
        )
    }
}
