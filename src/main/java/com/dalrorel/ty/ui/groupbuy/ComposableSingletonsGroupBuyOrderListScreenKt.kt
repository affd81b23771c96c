package com.dalrorel.ty.ui.groupbuy

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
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

/** Compose 单例：团购订单列表页面共用的可组合 lambda */
internal object ComposableSingletonsGroupBuyOrderListScreenKt {

    /** 标题栏标题 */
    internal val `lambda$_1436126960`: @Composable () -> Unit = {
        Text(
            text = "团购订单",
            color = ThemeColor.font,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /** 返回按钮图标 */
    internal val `lambda$1804670353`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_back_arrow),
            contentDescription = "返回",
            tint = ThemeColor.font
        )
    }

    /** 列表底部加载提示 */
    internal val `lambda$460122358`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "加载中...",
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            color = ThemeColor.fontSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
    }
}
