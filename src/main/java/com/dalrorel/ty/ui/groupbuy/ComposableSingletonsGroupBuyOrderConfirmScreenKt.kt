/*
 * Holds fixed composable lambdas for the order-confirm screen: a themed title, a back-arrow icon,
 * an 80 dp spacer for the end of a lazy list, a label text and an error text. Being properties of
 * a singleton object, each lambda is created once and the same instance is reused on every use and
 * recomposition.
 */
package com.dalrorel.ty.ui.groupbuy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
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

/** Compose 单例：确认订单页面共用的可组合 lambda */
internal object ComposableSingletonsGroupBuyOrderConfirmScreenKt {

    /** 标题栏标题 */
    internal val `lambda$1909128696`: @Composable () -> Unit = {
        Text(
            text = "确认订单",
            color = ThemeColor.font,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /** 返回按钮图标 */
    internal val `lambda$1033142649`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_back_arrow),
            contentDescription = "返回",
            tint = ThemeColor.font
        )
    }

    /** 列表底部留白 */
    internal val `lambda$1984733281`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(80.dp))
    }

    /**
     * The RowScope receiver lets this lambda fill a row-scoped content slot. Unlike the title, its
     * text keeps default color and size.
     */
    internal val `lambda$71262822`: @Composable RowScope.() -> Unit = {
        Text(text = "确定")
    }

    /**
     * This is a no-argument slot whose text uses default styling rather than ThemeColor.
     */
    internal val `lambda$1269534930`: @Composable () -> Unit = {
        Text(text = "错误")
    }
}
