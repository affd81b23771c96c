/*
 * Keeps the bulk-send history screen's UI fragments as composable lambdas in vals of one object,
 * so each lambda is created once and the same instance is passed on every recomposition. The
 * icons, titles, loading row and clear-history dialog parts all take their colours from
 * ThemeColor.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Delete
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

/**
 * ComposableSingletonsBatchMessageHistoryScreenKt
 *
 * 批量历史界面 - 闭包单例管理
 */
internal object ComposableSingletonsBatchMessageHistoryScreenKt {
    /**
     * Loads the back arrow from the app's drawable resources, unlike the other icons, which come
     * from the Material icon set.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_back_arrow),
            "返回", tint = ThemeColor.font
        )
    }

    val createIcon: @Composable () -> Unit = {
        Icon(Icons.Default.AddCircle, "创建", tint = ThemeColor.font)
    }

    val clearIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, "清空", tint = ThemeColor.font)
    }

    val batchHistoryTitle: @Composable () -> Unit = {
        Text("群发历史", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = ThemeColor.font)
    }

    /**
     * Its LazyItemScope receiver lets it be passed directly as the content of a lazy list item;
     * fillMaxWidth with centred text keeps the label in the middle of the row.
     */
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "加载中...",
            fontSize = 12.sp, color = ThemeColor.fontSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp)
        )
    }

    val clearHistoryTitle: @Composable () -> Unit = {
        Text("清空历史记录", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = ThemeColor.font)
    }

    /**
     * Warns that clearing empties the list while the daily usage limit still applies; this text
     * only informs and changes no limit itself.
     */
    val clearConfirmText: @Composable () -> Unit = {
        Text(
            "确定要清空所有群发历史记录吗？\n\n清空后列表将为空，但每日使用限制仍然有效。",
            color = ThemeColor.fontSecondary,
            fontSize = 13.sp
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so it fits a dialog's
     * confirm button.
     */
    val clearButtonText: @Composable RowScope.() -> Unit =
        {
            Text("清空", color = ThemeColor.font)
        }

    val cancelButtonText: @Composable RowScope.() -> Unit =
        {
            Text("取消", color = ThemeColor.fontSecondary)
        }
}
