/*
 * Holds the two fixed parts of the notification detail screen's top bar: a 17sp semibold title and
 * an auto-mirrored back arrow, both coloured with ThemeColor.font so they follow the theme.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dalrorel.ty.ui.theme.ThemeColor

internal object ComposableSingletonsSystemNotificationDetailScreen {
    // 通知详情标题
    @JvmField
    val titleText: @Composable () -> Unit = {
        Text(
            text = "通知详情",
            color = ThemeColor.font,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    // 返回按钮图标
    @JvmField
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = ThemeColor.font
        )
    }
}
