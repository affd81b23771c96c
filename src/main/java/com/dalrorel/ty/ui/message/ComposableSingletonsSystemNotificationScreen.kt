/*
 * Holds the fixed composable parts of the notification list screen: a 20dp back icon drawn from an
 * app drawable, a "mark all read" label in the accent colour, and the title, message and two
 * button labels of the delete confirmation dialog. The button labels take a RowScope receiver so
 * they fit button content slots, while the dialog title and message are plain composables.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * Only the back icon and the mark-all-read label set their own colours; the dialog texts use
 * Text's defaults, so they take their styling from the surrounding dialog or button.
 */
internal object ComposableSingletonsSystemNotificationScreen {
    // 返回按钮图标
    @JvmField
    val backIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_back_arrow),
            contentDescription = "返回",
            modifier = androidx.compose.ui.Modifier.size(20.dp),
            tint = ThemeColor.font
        )
    }

    // 全部已读按钮
    @JvmField
    val markAllReadLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "全部已读",
            color = ThemeColor.accent,
            fontSize = 13.sp
        )
    }

    // 删除对话框确认按钮
    @JvmField
    val deleteLabel: @Composable RowScope.() -> Unit = {
        // 删除文字
        Text(text = "删除")
    }

    // 删除对话框取消按钮
    @JvmField
    val cancelLabel: @Composable RowScope.() -> Unit = {
        // 取消文字
        Text(text = "取消")
    }

    // 删除对话框标题
    @JvmField
    val deleteDialogTitle: @Composable () -> Unit = {
        Text(text = "删除通知")
    }

    // 删除对话框内容
    @JvmField
    val deleteDialogText: @Composable () -> Unit = {
        Text(text = "确定删除该通知吗？")
    }
}
