/*
 * Holds composable lambdas as properties of a singleton object, so every access returns the same
 * lambda instance for a caller to pass as slot content. The pieces are a drag handle, two close
 * icons, two text labels and an album-picker row. Text and icon tints come from ThemeColor, except
 * the white close icon.
 */
package com.dalrorel.ty.ui.publish

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.R
import com.dalrorel.ty.ui.theme.ThemeColor

/**
 * 内容编辑屏幕中使用的可复用 Composable 单例
 *
 * - BottomSheet 拖拽手柄 / 关闭按钮 / 操作按钮等
 */
internal object ComposableSingletonsVideoContentEditScreenKt {

    /**
     * Uses Material 3's default drag handle with no arguments.
     */
    val sheetDragHandle: @Composable (() -> Unit) = {
        BottomSheetDefaults.DragHandle()
    }

    /**
     * No size modifier, so the icon keeps Icon's default size; the tint follows the theme's font
     * color.
     */
    val closeIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "关闭",
            tint = ThemeColor.font
        )
    }

    /**
     * The RowScope receiver means this lambda can only be invoked where a RowScope is in scope.
     */
    val doneLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "完成",
            color = ThemeColor.font,
            fontSize = 15.sp
        )
    }

    /**
     * Same style and receiver as doneLabel; only the text differs.
     */
    val cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "取消",
            color = ThemeColor.font,
            fontSize = 15.sp
        )
    }

    /**
     * Spans the full width with 16dp vertical padding, and centers the icon and text on both axes.
     */
    val pickFromAlbumRow: @Composable (() -> Unit) = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null contentDescription treats the icon as decorative, since the text beside it
            // carries the meaning.
            Icon(
                painter = painterResource(id = R.drawable.ic_edit_img),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = ThemeColor.fonts
            )
            // Keeps an 8dp gap between the 16dp icon and the text.
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "相册选择",
                color = ThemeColor.fonts,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }

    /**
     * Unlike closeIcon, this one is white and fixed at 28dp.
     */
    val whiteCloseIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "关闭",
            tint = Color.White,
            modifier = Modifier.size(28.dp)
        )
    }
}
