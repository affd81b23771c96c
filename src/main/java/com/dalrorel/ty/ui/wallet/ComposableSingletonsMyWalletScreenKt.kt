/*
 * Keeps the wallet screen's fixed composable content as object fields, so each lambda is created
 * once and the same instance is passed on every recomposition. The pieces are a title, back and
 * close icons and a list item. Text and icons all take their colour from ThemeColor.font.
 */
package com.dalrorel.ty.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor
import com.dalrorel.ty.utils.NotificationManager

object MyWalletScreenComposables {
    internal val `lambda$-219101705`: @Composable () -> Unit = @Composable {
        Text(
            text = "我的钱包",
            fontSize = 16.sp,
            color = ThemeColor.font,
            fontWeight = FontWeight.SemiBold
        )
    }
    
    /**
     * The back arrow comes from a drawable resource, while the close icon below uses a Material
     * vector.
     */
    internal val `lambda$1496769085`: @Composable () -> Unit = @Composable {
        Icon(
            painter = painterResource(id = R.drawable.ic_back_arrow),
            contentDescription = "返回",
            tint = ThemeColor.font
        )
    }
    
    internal val `lambda$-2144312284`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "关闭",
            tint = ThemeColor.font
        )
    }
    
    /**
     * The LazyItemScope receiver means this only runs as a lazy list item, and tapping the card
     * only shows a warning notification.
     */
    internal val `lambda$2093929468`: @Composable LazyItemScope.() -> Unit = @Composable {
        TeslaBindCard(
            onClick = {
                NotificationManager.showWarning("绑定特斯拉功能开发中")
            }
        )
    }
}
