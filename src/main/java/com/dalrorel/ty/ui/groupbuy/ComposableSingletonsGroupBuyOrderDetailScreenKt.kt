package com.dalrorel.ty.ui.groupbuy

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

/** Compose 单例：团购订单详情页面共用的可组合 lambda */
internal object ComposableSingletonsGroupBuyOrderDetailScreenKt {

    /** 标题栏标题 */
    internal val `lambda$117039180`: @Composable () -> Unit = {
        Text(
            text = "团购订单详情",
            color = ThemeColor.font,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /** 返回按钮图标 */
    internal val `lambda$1797508075`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_back_arrow),
            contentDescription = "返回",
            tint = ThemeColor.font
        )
    }
}
