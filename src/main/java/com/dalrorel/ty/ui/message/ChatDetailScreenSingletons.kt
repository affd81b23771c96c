/*
 * Holds ready-made composable lambdas for the chat detail screen and its dialogs, with one object
 * for each part of the UI. Each lambda is a val on an object, so it is built once on first access
 * and every caller gets the same instance. The receiver type decides where a lambda fits: RowScope
 * ones go into row slots such as button content, LazyItemScope ones go into lazy list items, and
 * plain ones go into title, text, label or icon slots.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

// Shared composable lambdas used by the chat detail screen, grouped by the
// part of the screen that uses them.

// ---- ChatDetailScreen: loading row, block / unblock / clear dialog labels ----
internal object ChatDetailScreenSingletons {

    /**
     * Takes no item data and only draws ChatLoadingRow, so it fits a single loading item added to
     * the list.
     */
    val chatLoadingRow: @Composable LazyItemScope.() -> Unit = {
        ChatLoadingRow()
    }

    val confirmLabel: @Composable RowScope.() -> Unit = {
        Text("确认")
    }
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    val blockTitle: @Composable () -> Unit = {
        Text("确认拉黑")
    }
    val blockMessage: @Composable () -> Unit = {
        Text("拉黑后将不再收到对方消息，确定要拉黑吗？")
    }
    /**
     * Shows the same text as confirmLabel, and cancelLabel2 matches cancelLabel, but they are
     * separate values, so changing one does not change the other.
     */
    val confirmLabel2: @Composable RowScope.() -> Unit = {
        Text("确认")
    }
    val cancelLabel2: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    val unblockTitle: @Composable () -> Unit = {
        Text("解除拉黑")
    }
    val unblockMessage: @Composable () -> Unit = {
        Text("解除拉黑后将重新收到对方消息，确定要解除吗？")
    }
    val clearButtonLabel: @Composable RowScope.() -> Unit = {
        Text("清空")
    }
    val clearTitle: @Composable () -> Unit = {
        Text("清空聊天记录")
    }
    val clearMessage: @Composable () -> Unit = {
        Text("清空后仅删除本地记录，对方仍可看到，确定清空吗？")
    }
    val cancelLabel3: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}

// ---- Top bar, input bar, quote bar and search singletons ----
internal object ChatInputBarSingletons {

    /**
     * ThemeColor is read when the lambda runs, not when the object is created, so the tint follows
     * the value ThemeColor.font has at composition time.
     */
    val backArrowIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_back_arrow), "返回", tint = ThemeColor.font)
    }

    val moreIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.MoreHoriz, "更多", tint = ThemeColor.font)
    }

    val emojiIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_emoji), "表情", tint = ThemeColor.font)
    }

    /**
     * This is the only icon here with a fixed size (16 dp), and it uses the secondary font color.
     */
    val cancelQuoteIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, "取消引用", modifier = Modifier.size(16.dp), tint = ThemeColor.fontSecondary)
    }

    val searchHistoryLabel: @Composable () -> Unit = {
        Text("查找聊天记录", color = ThemeColor.font)
    }

    /**
     * Identical to backArrowIcon, but it is a separate value.
     */
    val backArrowIcon2: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_back_arrow), "返回", tint = ThemeColor.font)
    }

    /**
     * The Int argument is never read, so every index draws the same PrivateSearchSkeletonRow.
     */
    val searchSkeletonItem: @Composable LazyItemScope.(Int) -> Unit = {
        PrivateSearchSkeletonRow()
    }
}

// ---- Dialog cancel label and report note hint ----
internal object SwapRequestDialogSingletons {

    /**
     * Neither text sets a color, so both take their style from the surrounding content.
     */
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
    val supplementHint: @Composable () -> Unit = { Text("请补充说明") }
}

// ---- ChatReportDialog: submit button label ----
internal object ChatReportDialogSingletons {

    /**
     * Sets its own 14 sp size and the ThemeColor.fonts field, which is a different field from the
     * font used elsewhere.
     */
    val submitReportLabel: @Composable RowScope.() -> Unit = {
        Text("提交举报", fontSize = 14.sp, color = ThemeColor.fonts)
    }
}

// ---- ForwardChainDialog ----
internal object ForwardChainDialogSingletons {

    val chainThemeLabel: @Composable () -> Unit = {
        Text("接龙主题")
    }
    val optionalNoteLabel: @Composable () -> Unit = {
        Text("补充说明（可选）")
    }
    val optionalLocationLabel: @Composable () -> Unit = {
        Text("地点（可选）")
    }
    val confirmLabel5: @Composable RowScope.() -> Unit = {
        Text("确定")
    }
    val cancelLabel5: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}

// ---- PrepareChainDialog ----
internal object PrepareChainDialogSingletons {

    val joinChainLabel: @Composable () -> Unit = {
        Text("参与接龙")
    }
    val nameLabel: @Composable () -> Unit = {
        Text("名称")
    }
    val contentLabel: @Composable () -> Unit = {
        Text("内容（可选）")
    }
    /**
     * closeIconA and closeIconB draw the same white close icon, but editing one leaves the other
     * unchanged.
     */
    val closeIconA: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, "关闭", tint = Color.White)
    }
    val closeIconB: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, "关闭", tint = Color.White)
    }
}
